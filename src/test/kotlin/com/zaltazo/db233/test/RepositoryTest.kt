/*
 * Integration tests that run each repository flavour against the MariaDB given by TestDb. The
 * companion builds t_player once before all tests and drops it after them, and every test first
 * empties the table. Assertions read rows through a separate Db, so they see what was actually
 * stored rather than what a cache or pending window holds. Fail-safe and shutdown behaviour is
 * checked by running child JVMs, and the key-mapping tests create and drop their own tables around
 * the shared savesReadsAndDeletes helper.
 */
package com.zaltazo.db233.test

import com.example.autodb.AbstractEntity
import com.example.autodb.AutoDb
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.crud.impl.CrudRepositoryByAsyncMergeFlush
import com.zaltazo.db233.crud.impl.CrudRepositoryByDbFailSafe
import com.zaltazo.db233.crud.impl.CrudRepositoryBySync
import com.zaltazo.db233.crud.impl.CrudRepositoryByTimeCache
import com.zaltazo.db233.crud.impl.dto.DbOperationLog
import com.zaltazo.db233.db.Db
import com.zaltazo.json.Json233
import java.io.File
import java.nio.file.Files
import java.sql.Timestamp
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.reflect.KMutableProperty1
import kotlinx.serialization.json.Json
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
        /**
         * One data source is shared by the companion hooks and every test instance.
         */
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

    /**
     * Plain JDBC access that bypasses the repositories under test.
     */
    private val db = Db(dataSource)

    /**
     * The tests treat a null result as "no such row". The id is only ever a Long the tests choose.
     */
    private fun nameInDb(id: Long) = db.executeQuerySingle("SELECT name FROM t_player WHERE id = $id", String::class.java)

    /**
     * The column comes back as a Timestamp and is converted so it can be compared with
     * PLAYER_SINCE.
     */
    private fun sinceInDb(id: Long) = db.executeQuerySingle("SELECT since FROM t_player WHERE id = $id", Timestamp::class.java)?.toLocalDateTime()

    @BeforeEach
    fun clearRows() {
        // Needed because several assertions inspect the whole table through selectAll.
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
        // This proves afterLoadFromDb ran on the entity that selectOne built.
        assertTrue(read.loaded)
        assertEquals("bob", repository.selectOneNow(Player::class.java, 1L)!!.name)

        repository.save(listOf(Player(2, "cy"), Player(3, "di")))
        assertEquals(listOf(1L, 2L, 3L), repository.selectAll(Player::class.java).map { it.id }.sorted())
        assertTrue(repository.selectAll(Player::class.java).all { it.loaded })

        assertTrue(repository.delete(read))
        assertNull(repository.selectOne(Player::class.java, 1L))
        assertTrue(repository.deleteById(Player::class.java, 2L))
        // The row is already gone, so a second delete of the same id reports false.
        assertFalse(repository.deleteById(Player::class.java, 2L))
        // Player 2 was deleted above, so only id 3 is removed and the count is 1.
        assertEquals(1, repository.delete(listOf(Player(2, "gone"), Player(3, "di"))))
        assertTrue(repository.selectAll(Player::class.java).isEmpty())
    }

    @Test
    fun timeCacheAnswersFromCacheUntilItExpires() {
        // Entries live 400 ms in the cache that wraps the sync repository.
        val repository = CrudRepositoryByTimeCache(CrudRepositoryBySync(dataSource), Duration.ofMillis(400))
        repository.save(Player(10, "cached"))
        // This changes the row behind the cache's back; within 400 ms the read still returns
        // "cached".
        db.executeUpdate("UPDATE t_player SET name = 'changed' WHERE id = 10")
        assertEquals("cached", repository.selectOne(Player::class.java, 10L)!!.name)
        // 500 ms is more than the 400 ms lifetime, so the next read goes to the database and sees
        // "changed".
        Thread.sleep(500)
        assertEquals("changed", repository.selectOne(Player::class.java, 10L)!!.name)
        repository.save(listOf(Player(10, "listed")))
        assertEquals("listed", repository.selectOne(Player::class.java, 10L)!!.name)

        // Deleting by id must also drop the cached "listed" entry, otherwise the null check below
        // would fail.
        assertTrue(repository.deleteById(Player::class.java, 10L))
        assertNull(repository.selectOne(Player::class.java, 10L))
    }

    private fun waitForRow(id: Long): String? {
        // Polls every 50 ms for up to 5 s and returns null if the row never appears.
        val deadline = System.currentTimeMillis() + 5000
        while (nameInDb(id) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        return nameInDb(id)
    }

    @Test
    fun mergeFlushWritesTheLatestSaveAfterTheWindow() {
        // Saves are held for a 500 ms window before being written.
        val repository = CrudRepositoryByAsyncMergeFlush(dataSource, 500, TimeUnit.MILLISECONDS)
        val player = Player(20, "first").apply { since = PLAYER_SINCE }
        assertTrue(repository.save(player))
        player.name = "second"
        // A second save of the same id within the window leaves only the latest state, "second",
        // to be written.
        repository.save(player)
        repository.save(Player(21, "deleted"))
        // Saving and then deleting id 21 within one window means id 21 is never written, as
        // checked below.
        repository.deleteById(Player::class.java, 21L)
        // Nothing has reached the table yet, but selectOne answers from the pending window.
        assertNull(nameInDb(20))
        val fromWindow = repository.selectOne(Player::class.java, 20L)!!
        assertEquals(listOf("second", PLAYER_SINCE), listOf(fromWindow.name, fromWindow.since))

        assertEquals("second", waitForRow(20))
        assertEquals(PLAYER_SINCE, sinceInDb(20))
        assertNull(nameInDb(21))
        // saveNow writes without waiting, so the row is checked at once rather than with
        // waitForRow.
        assertTrue(repository.saveNow(Player(22, "now")))
        assertEquals("now", nameInDb(22))

        // a flush that fails (a name too long for its column) leaves the timer running
        repository.save(Player(23, "n".repeat(65)))
        // 1100 ms covers more than two 500 ms windows, so the failing flush has been attempted.
        Thread.sleep(1100)
        repository.save(Player(24, "after"))
        assertEquals("after", waitForRow(24))
        // This removes id 23 so its save is not retried.
        repository.deleteById(Player::class.java, 23L)

        // the timer does not keep a JVM alive, and what is still in the window is written when it stops
        val dir = Files.createTempDirectory("db233-merge").toFile()
        // The test expects the child, given "merge:25", to leave a row named p25 once it has
        // exited.
        runChild(TestDb.url, File(dir, "save.json"), File(dir, "delete.json"), "merge:25")
        assertEquals("p25", nameInDb(25))
        dir.deleteRecursively()
    }

    private fun runChild(url: String, saveLog: File, deleteLog: File, vararg operations: String) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child runs with the same classpath and takes the URL and both log paths before the
        // operations.
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "com.zaltazo.db233.test.FailSafeChildKt", url, saveLog.path, deleteLog.path)
        val process = ProcessBuilder(command + operations).inheritIO().start()
        // The child must finish within 60 s and exit with status 0.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue())
    }

    /**
     * Each log entry becomes "OPERATION:id", for example "SAVE:30".
     */
    private fun loggedIds(logFile: File) = Json.decodeFromString<List<DbOperationLog>>(logFile.readText())
        .map { it.operation + ":" + Json233.deserialize(it.entityJson, Player::class.java).id }

    @Test
    fun failSafeQueuesFailuresToFilesAndReplaysThemOnce() {
        val dir = Files.createTempDirectory("db233-failsafe").toFile()
        val saveLog = File(dir, "save.json")
        val deleteLog = File(dir, "delete.json")
        // The child is pointed at this URL so that its database calls fail.
        val closedPort = "jdbc:mariadb://127.0.0.1:1/db233_test"

        // Both saves land in the save log and the delete in the delete log; the save order is not
        // fixed, hence sorted.
        runChild(closedPort, saveLog, deleteLog, "save:30", "save:31", "delete:32")
        assertEquals(listOf("SAVE:30", "SAVE:31"), loggedIds(saveLog).sorted())
        assertEquals(listOf("DELETE:32"), loggedIds(deleteLog))

        // replayed while the database is still down: every entry fails and is queued again
        runChild(closedPort, saveLog, deleteLog)
        assertEquals(listOf("SAVE:30", "SAVE:31"), loggedIds(saveLog).sorted())
        assertEquals(listOf("DELETE:32"), loggedIds(deleteLog))

        // Row 32 is inserted directly so the replayed delete has a row to remove.
        Player(32, "p32").saveToDbInner(dataSource)
        // Only constructing the repository happens here, yet the rows below change, so the logs
        // are replayed during construction.
        CrudRepositoryByDbFailSafe(CrudRepositoryBySync(dataSource), saveLog.path, deleteLog.path)
        assertEquals("p30", nameInDb(30))
        assertEquals("p31", nameInDb(31))
        // since survives the round trip through the JSON log.
        assertEquals(PLAYER_SINCE, sinceInDb(31))
        assertNull(nameInDb(32))

        // replayed once: a row deleted since then does not come back
        db.executeUpdate("DELETE FROM t_player WHERE id = 30")
        CrudRepositoryByDbFailSafe(CrudRepositoryBySync(dataSource), saveLog.path, deleteLog.path)
        assertNull(nameInDb(30))
        dir.deleteRecursively()
    }

    /** through the sync repository: insert, update, read back by key and in full, delete by key */
    private fun <PK, T : AbstractEntity<PK>> savesReadsAndDeletes(entity: T, text: KMutableProperty1<T, String?>) {
        val repository = CrudRepositoryBySync(dataSource)
        // The runtime class stands in for T in the selectOne and selectAll calls.
        val clazz = entity.javaClass
        text.set(entity, "first")
        assertTrue(repository.save(entity))
        text.set(entity, "second")
        assertTrue(repository.save(entity))
        val read = repository.selectOne(clazz, entity.primaryKey)!!
        assertEquals(listOf(entity.primaryKey, "second"), listOf(read.primaryKey, text.get(read)))
        // selectAll must return exactly one row, so the table is expected to start empty.
        assertEquals(listOf("second"), repository.selectAll(clazz).map(text))
        assertTrue(repository.deleteById(clazz, entity.primaryKey))
        assertTrue(repository.selectAll(clazz).isEmpty())
    }

    @Test
    fun keyColumnNamedByColumnAnnotationAndNullableShortKey() {
        val autoDb = AutoDb.create().addDataSource(dataSource)
        // Both tables exist only for this test and are dropped in finally even when an assertion
        // fails.
        autoDb.runByClass(setOf(Tag::class.java, Badge::class.java))
        try {
            savesReadsAndDeletes(Tag().apply { id = 5 }, Tag::label)
            savesReadsAndDeletes(Badge().apply { id = 9 }, Badge::label)
        } finally {
            autoDb.dropTableByClass(setOf(Tag::class.java, Badge::class.java))
        }
    }

    @Test
    fun tableWithoutNameIsNamedAfterTheClass() {
        val autoDb = AutoDb.create().addDataSource(dataSource)
        autoDb.runByClass(Memo::class.java)
        try {
            // This lists the index names of the table named Memo in the current schema.
            val indexes = "SELECT index_name FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = 'Memo'"
            assertTrue("ix_memo_title" in db.executeQuery(indexes, String::class.java))
            savesReadsAndDeletes(Memo().apply { id = 6 }, Memo::title)
        } finally {
            autoDb.dropTableByClass(setOf(Memo::class.java))
        }
    }

    @Test
    fun compositeKeyIsWrittenAndRebuiltFromItsColumns() {
        // The table is created by hand with a two-column primary key that must match the columns
        // of MemberKey.
        db.executeUpdate("CREATE TABLE t_member (guildId BIGINT, user_id BIGINT, role VARCHAR(20), PRIMARY KEY (guildId, user_id))")
        try {
            savesReadsAndDeletes(Member().apply { key = MemberKey(7, 8) }, Member::role)
        } finally {
            db.executeUpdate("DROP TABLE t_member")
        }
    }
}
