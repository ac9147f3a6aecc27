/*
 * Tests smaller parts of the library against the test database: CrudManager registration, how Db
 * turns rows into values, OrmUtils insert SQL and value formatting, the sharding strategies and
 * SqlSenseUtils rule classification. Only the OrmUtils test needs a table; it creates t_player and
 * drops it in finally.
 */
package com.zaltazo.db233.test

import com.example.autodb.AutoDb
import com.zaltazo.db233.crud.CrudManager
import com.zaltazo.db233.db.Db
import com.zaltazo.db233.exception.Db233Exception
import com.zaltazo.db233.orm.OrmUtils
import com.zaltazo.db233.sharding.strategy.impl.ShardingDbStrategy100w
import com.zaltazo.db233.sharding.strategy.impl.ShardingDbStrategyByNoUse
import com.zaltazo.db233.sql.SqlSenseUtils
import com.zaltazo.db233.test.scan.ScanPlain
import java.math.BigDecimal
import java.sql.Timestamp
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@Suppress("DEPRECATION")
class LibraryPartsTest {

    private val dataSource = TestDb.dataSource()
    private val db = Db(dataSource)

    @Test
    fun crudManagerRegistersEntityMetadata() {
        val manager = CrudManager.instance
        manager.autoInitEntity(Player::class.java)
        // After registration the table's primary key columns are known, and Player's key column is
        // id.
        assertEquals(listOf("id"), manager.getTableToPkColListMap()["t_player"])
        // ScanPlain is rejected by autoInitEntity with Db233Exception.
        assertThrows<Db233Exception> { manager.autoInitEntity(ScanPlain::class.java) }

        // Lazy init by class throws and leaves LazyEntity unregistered; only the call with an
        // instance registers it.
        assertThrows<Db233Exception> { manager.autoLazyInitOrThrowError(LazyEntity::class.java) }
        assertFalse(manager.isContainsEntity(LazyEntity::class.java))
        manager.autoLazyInitOrThrowError(LazyEntity())
        assertTrue(manager.isContainsEntity(LazyEntity::class.java))
        assertEquals(listOf("code"), manager.getTableToPkColListMap()["t_lazy"])
    }

    @Test
    fun dbTurnsRowsIntoValues() {
        // The primitive and the boxed Int class both resolve to the same strategy through
        // javaObjectType in Db.
        assertEquals(42, db.executeQuerySingle("SELECT 42", Int::class.java))
        assertEquals(42, db.executeQuerySingle("SELECT 42", Int::class.javaObjectType))
        // 9000000000 lies past the Int range, so this checks that the Long strategy keeps every
        // digit.
        assertEquals(9_000_000_000L, db.executeQuerySingle("SELECT 9000000000", Long::class.java))
        assertEquals(listOf("a", "b"), db.executeQuery("SELECT 'a' UNION ALL SELECT 'b'", String::class.java))
        // MySQL's TRUE is the number 1, which the Boolean strategy reads as true.
        assertEquals(true, db.executeQuerySingle("SELECT TRUE", Boolean::class.java))
        // The 1.5e0 literal is a DOUBLE in MySQL, not a DECIMAL.
        assertEquals(1.5, db.executeQuerySingle("SELECT 1.5e0", Double::class.java))
        assertEquals(BigDecimal("12.34"), db.executeQuerySingle("SELECT CAST(12.34 AS DECIMAL(10,2))", BigDecimal::class.java))
        // Db maps java.util.Date to the Timestamp strategy, so the value compares equal to a
        // Timestamp.
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), db.executeQuerySingle("SELECT TIMESTAMP '2024-01-02 03:04:05'", Date::class.java))
        // java.sql.Date has its own strategy and comes back as a date without a time.
        assertEquals(java.sql.Date.valueOf("2024-01-02"), db.executeQuerySingle("SELECT DATE '2024-01-02'", java.sql.Date::class.java))
        assertEquals(ItemKind.BIG, db.executeQuerySingle("SELECT 'BIG'", ItemKind::class.java))
        // A name with no matching constant gives null, not an exception.
        assertNull(db.executeQuerySingle("SELECT 'HUGE'", ItemKind::class.java))
        // The List and Map strategies take the whole row: the values in column order, or keyed by
        // column label.
        assertEquals(listOf(1, "a"), db.executeQuerySingle("SELECT 1, 'a'", List::class.java))
        assertEquals(mapOf("x" to 1, "y" to "a"), db.executeQuerySingle("SELECT 1 AS x, 'a' AS y", Map::class.java))
        // No row at all also gives null, through executeQuerySingle's firstOrNull.
        assertNull(db.executeQuerySingle("SELECT 1 FROM DUAL WHERE FALSE", Int::class.java))
    }

    @Test
    fun ormUtilsInsertSqlRunsOnMariaDb() {
        // Creates t_player for the insert; finally drops it even if an assertion fails.
        AutoDb.create().addDataSource(dataSource).runByClass(Player::class.java)
        try {
            // The names read back must equal the ones written, so the quote and the backslashes
            // must survive the generated SQL.
            val names = listOf("ann", "o'brien", "C:\\games\\")
            val sql = OrmUtils.ormToInsertSql(names.mapIndexed { i, name -> Player(i + 1L, name) })
            // One statement inserts all three rows.
            assertEquals(3, db.executeUpdate(sql))
            val players = db.executeQuery("SELECT * FROM t_player ORDER BY id", Player::class.java)
            assertEquals(names, players.map { it.name })
        } finally {
            AutoDb.create().addDataSource(dataSource).dropTableByClass(setOf(Player::class.java))
        }
        // An empty list gives Db233Exception, not an insert statement.
        assertThrows<Db233Exception> { OrmUtils.ormToInsertSql(emptyList<Player>()) }
        assertEquals("'2024-01-02 03:04:05'", OrmUtils.toSqlValue(Timestamp.valueOf("2024-01-02 03:04:05")))
        // dates written on several threads at once
        val dates = (1..4000L).map { Timestamp.valueOf(PLAYER_SINCE.plusMinutes(it * 997)) }
        // Each of the 4000 timestamps, spaced 997 minutes apart, must format as its first 19
        // characters in quotes; 2024-01-02 03:04:05.0 gives '2024-01-02 03:04:05'.
        assertEquals(0, dates.parallelStream().filter { OrmUtils.toSqlValue(it) != "'" + it.toString().take(19) + "'" }.count())
        // The table name is found from an instance and from the class alike.
        assertEquals("t_player", OrmUtils.getTableName(Player()))
        assertEquals("t_player", OrmUtils.getTableName(Player::class.java))
    }

    @Test
    fun shardingPicksTheDatabaseNumber() {
        val strategy = ShardingDbStrategy100w.instance
        // The expected results are 2,500,000 to database 2 and 999,999 to database 0.
        assertEquals(2, strategy.calculateDbId(2_500_000))
        assertEquals(0, strategy.calculateDbId(999_999))
        // A negative id, a non-number and null all give database 0.
        assertEquals(0, strategy.calculateDbId(-5))
        assertEquals(0, strategy.calculateDbId("abc"))
        assertEquals(0, strategy.calculateDbId(null as Number?))
        // The no-use strategy returns 0 even for 2,500,000.
        assertEquals(0, ShardingDbStrategyByNoUse.instance.calculateDbId(2_500_000))
    }

    @Test
    fun sqlSenseSortsByTheFirstMatchingRule() {
        // Rules are tried in the order they were added, so 'SELECT * FROM t' matches both rules
        // but is filed under Select.
        SqlSenseUtils.addClassificationRule("Select") { it.startsWith("SELECT") }
        SqlSenseUtils.addClassificationRule("FromTable") { it.contains("FROM") }
        try {
            val sqlList = listOf("SELECT * FROM t", "DELETE FROM t", "UPDATE t SET a = 1")
            // A statement that no rule matches goes under Other.
            assertEquals(
                mapOf("Select" to listOf(sqlList[0]), "FromTable" to listOf(sqlList[1]), "Other" to listOf(sqlList[2])),
                SqlSenseUtils.classifySQL(sqlList)
            )
            SqlSenseUtils.removeClassificationRule("Select")
            // After Select is removed, the SELECT falls to FromTable, and Other is left out when
            // it would be empty.
            assertEquals(mapOf("FromTable" to sqlList.take(2)), SqlSenseUtils.classifySQL(sqlList.take(2)))
        } finally {
            // Rules are global state, so finally removes both even when an assertion fails early.
            SqlSenseUtils.removeClassificationRule("Select")
            SqlSenseUtils.removeClassificationRule("FromTable")
        }
    }
}
