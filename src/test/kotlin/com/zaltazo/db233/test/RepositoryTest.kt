package com.zaltazo.db233.test

import com.example.autodb.AutoDb
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.crud.impl.CrudRepositoryBySync
import com.zaltazo.db233.db.Db
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class RepositoryTest {

    companion object {
        val dataSource = TestDb.dataSource()

        @JvmStatic
        @BeforeAll
        fun createTable() {
            AutoDb.create().addDataSource(dataSource).runByClass(Player::class.java)
        }

        @JvmStatic
        @AfterAll
        fun dropTable() {
            AutoDb.create().addDataSource(dataSource).dropTableByClass(setOf(Player::class.java))
        }
    }

    private val db = Db(dataSource)

    private fun nameInDb(id: Long) = db.executeQuerySingle("SELECT name FROM t_player WHERE id = $id", String::class.java)

    @BeforeEach
    fun clearRows() {
        db.executeUpdate("DELETE FROM t_player")
    }

    @Test
    fun syncRepositorySavesReadsAndDeletes() {
        val repository: CrudRepositoryApi = CrudRepositoryBySync(dataSource)
        val player = Player(1, "ann")
        assertTrue(repository.save(player))
        player.name = "bob"
        assertTrue(repository.saveNow(player))

        val read = repository.selectOne(Player::class.java, 1L)!!
        assertEquals("bob", read.name)
        assertTrue(read.loaded)
        assertEquals("bob", repository.selectOneNow(Player::class.java, 1L)!!.name)

        repository.save(listOf(Player(2, "cy"), Player(3, "di")))
        assertEquals(listOf(1L, 2L, 3L), repository.selectAll(Player::class.java).map { it.id }.sorted())
        assertTrue(repository.selectAll(Player::class.java).all { it.loaded })

        assertTrue(repository.delete(read))
        assertNull(repository.selectOne(Player::class.java, 1L))
        assertTrue(repository.deleteById(Player::class.java, 2L))
        assertFalse(repository.deleteById(Player::class.java, 2L))
        assertEquals(1, repository.delete(listOf(Player(2, "gone"), Player(3, "di"))))
        assertTrue(repository.selectAll(Player::class.java).isEmpty())
    }
}
