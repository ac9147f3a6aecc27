/*
 * Integration tests for AutoDb that build tables from entity classes, read the schema back from
 * information_schema and check the SQL that AutoDb reports. runByClass and runApp return a map
 * from data source name to the statements run, with 'default' used when no name is given.
 * dropTables runs after every test and drops the tables of all entity classes used here on both
 * data sources, so each test starts with none of them.
 */
package com.zaltazo.db233.test

import com.example.autodb.AutoDb
import com.zaltazo.db233.db.Db
import com.zaltazo.db233.test.scan.ScanA
import com.zaltazo.db233.test.scan.ScanB
import java.io.File
import java.nio.file.Files
import java.sql.Timestamp
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@Suppress("DEPRECATION")
class AutoDbTest {

    private val dataSource = TestDb.dataSource()
    private val db = Db(dataSource)
    private val logFile: File = Files.createTempFile("db233-autodb", ".sql").toFile()

    /**
     * Lists one field of information_schema.columns for a table in the current database, in column
     * order, so tests can compare column names or data types as a list.
     */
    private fun columns(database: Db = db, table: String = "t_item", info: String = "column_name") = database.executeQuery(
        "SELECT $info FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = '$table' ORDER BY ordinal_position",
        String::class.java
    )

    /**
     * A set of index names, with DISTINCT because information_schema.statistics has one row per
     * indexed column.
     */
    private fun indexes(database: Db = db) = database.executeQuery(
        "SELECT DISTINCT index_name FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = 't_item'",
        String::class.java
    ).toSet()

    @AfterEach
    fun dropTables() {
        // The second data source is included so that the tables made by
        // logFileKeepsTheSqlOfEachDataSource are dropped too.
        AutoDb.create().addDataSource(dataSource).addDataSource("second", TestDb.dataSource(TestDb.url2))
            .dropTableByClass(setOf(ItemV1::class.java, ScanA::class.java, ScanB::class.java, Tag::class.java))
        logFile.delete()
    }

    @Test
    fun createsTableWithIndexThenAddsAndDropsColumns() {
        // Only this AutoDb writes to logFile, so the file must hold exactly the statements it
        // reports, joined by newlines.
        val created = AutoDb.create().addDataSource(dataSource).addChangeSqlLogToFile(logFile).runByClass(ItemV1::class.java)
        assertEquals(listOf("id", "name", "note"), columns())
        assertEquals(setOf("PRIMARY", "idx_item_name"), indexes())
        // The @Lob String note becomes longtext, while name stays varchar.
        assertEquals(listOf("bigint", "varchar", "longtext"), columns(info = "data_type"))
        assertEquals(created["default"]!!.joinToString("\n"), logFile.readText())
        // A row inserted before the change lets the next step check the values that the added
        // columns give to existing rows.
        db.executeUpdate("INSERT INTO t_item (id, name, note) VALUES (1, 'a', 'n')")

        val changed = AutoDb.create().addDataSource(dataSource).runByClass(ItemV2::class.java)["default"]!!
        // Four statements match the four column changes from ItemV1 to ItemV2: note dropped, and
        // level, kind and since added.
        assertEquals(4, changed.size)
        assertEquals(listOf("id", "name", "level", "kind", "since"), columns())
        // The existing row gets ItemV2's initial field values: 7, BIG and 2020-01-02 03:04:05.
        assertEquals(7, db.executeQuerySingle("SELECT level FROM t_item WHERE id = 1", Int::class.java))
        assertEquals(ItemKind.BIG, db.executeQuerySingle("SELECT kind FROM t_item WHERE id = 1", ItemKind::class.java))
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), db.executeQuerySingle("SELECT since FROM t_item WHERE id = 1", Timestamp::class.java))

        // A second run against an unchanged table reports no data source at all, so the result map
        // is empty.
        assertTrue(AutoDb.create().addDataSource(dataSource).runByClass(ItemV2::class.java).isEmpty())
    }

    @Test
    fun dropsTheTablesOfTheClasses() {
        AutoDb.create().addDataSource(dataSource).runByClass(ItemV1::class.java)
        val sql = AutoDb.create().addDataSource(dataSource).dropTableByClass(setOf(ItemV1::class.java))
        // The exact drop statement, trailing space included, is reported under 'default'.
        assertEquals(listOf("Drop Table If Exists t_item "), sql["default"])
        assertTrue(columns().isEmpty())
    }

    @Test
    fun createsNewIndexOnUnchangedTable() {
        AutoDb.create().addDataSource(dataSource).runByClass(ItemV2::class.java)
        val sql = AutoDb.create().addDataSource(dataSource).runByClass(ItemV3::class.java)["default"]!!
        // Only the missing index is created; the existing columns and idx_item_name produce no
        // statement.
        assertEquals(listOf("CREATE INDEX idx_item_level_name ON t_item (level, name)"), sql)
        assertEquals(setOf("PRIMARY", "idx_item_name", "idx_item_level_name"), indexes())
    }

    @Test
    fun stringDefaultLargeGivesStringsLongText() {
        // stringDefaultLarge is global state, so finally resets it and later tests keep VARCHAR
        // strings.
        AutoDb.stringDefaultLarge = true
        try {
            AutoDb.create().addDataSource(dataSource).runByClass(Tag::class.java)
        } finally {
            AutoDb.stringDefaultLarge = false
        }
        // The label String becomes longtext even without @Lob.
        assertEquals(listOf("bigint", "longtext"), columns(table = "t_tag", info = "data_type"))
    }

    @Test
    fun checkModeThrowsTheSqlAndRunsNothing() {
        AutoDb.create().addDataSource(dataSource).runByClass(ItemV2::class.java)
        // With isAutoExecute false, a pending change throws an Error whose message carries the
        // SQL.
        val error = assertThrows<Error> {
            AutoDb.create().addDataSource(dataSource).runByClass(ItemV3::class.java, isAutoExecute = false)
        }
        assertTrue(error.message!!.contains("CREATE INDEX idx_item_level_name ON t_item (level, name)"))
        // Nothing ran, so the index is still absent.
        assertFalse("idx_item_level_name" in indexes())

        val tableError = assertThrows<Error> {
            // Going back to ItemV1 needs column changes, and these too are only reported.
            AutoDb.create().addDataSource(dataSource).runByClass(ItemV1::class.java, isAutoExecute = false)
        }
        assertTrue(tableError.message!!.contains("ALTER TABLE t_item ADD COLUMN note"))
        // The columns are still those of ItemV2.
        assertEquals(listOf("id", "name", "level", "kind", "since"), columns())
    }

    @Test
    fun runAppCreatesTablesOfTheEntitiesInItsPackage() {
        // runApp scans the package of the class it is given, and both ScanA and ScanB get tables.
        val sql = AutoDb.create().addDataSource(dataSource).runApp(ScanA::class.java)["default"]!!
        // The table name is cut out of each CREATE TABLE statement, so 'CREATE TABLE t_scan_a ...'
        // yields t_scan_a.
        assertEquals(setOf("t_scan_a", "t_scan_b"), sql.map { it.substringAfter("CREATE TABLE ").substringBefore(" ") }.toSet())
        assertEquals(listOf("id"), columns(table = "t_scan_a"))
        assertEquals(listOf("id"), columns(table = "t_scan_b"))
    }

    @Test
    fun logFileKeepsTheSqlOfEachDataSource() {
        val second = Db(TestDb.dataSource(TestDb.url2))
        // Named data sources key the result by their names instead of 'default'.
        val result = AutoDb.create().addDataSource("first", dataSource).addDataSource("second", second.dataSource)
            .addChangeSqlLogToFile(logFile).runByClass(ItemV1::class.java)
        assertEquals(setOf("first", "second"), result.keys)
        assertEquals(listOf("id", "name", "note"), columns(second))
        assertEquals(setOf("PRIMARY", "idx_item_name"), indexes(second))
        val logText = logFile.readText()
        // split gives one more piece than there are matches, so two matches give three pieces and
        // size - 1 is 2: each data source logged its own statements.
        assertEquals(2, logText.split("CREATE TABLE t_item").size - 1)
        assertEquals(2, logText.split("CREATE INDEX idx_item_name ON t_item (name)").size - 1)
    }
}
