/*
 * Generates, and optionally runs, SQL that brings the tables and indexes of each registered
 * DataSource in line with @Entity classes. Callers register data sources by name and may set a log
 * file. Then runApp, runByPackage or a single-class runByClass call funnels into the synchronized
 * runByClass(Set). For each data source it reads the existing columns through JDBC metadata and
 * builds one CREATE TABLE, or ADD/DROP COLUMN statements, per entity. It then adds CREATE INDEX
 * statements for index names the database lacks. The collected SQL is written to the log file,
 * then either executed in order or raised as an Error.
 */
package com.example.autodb

import com.zaltazo.db233.autodb.annotation.NoColumn
import com.zaltazo.db233.autodb.typeMapping.JavaTypeToSqlTypeMapping
import com.zaltazo.db233.autodb.typeMapping.JavaTypeToSqlTypeMappingByMysql
import com.zaltazo.db233.autodb.utils.AutoDbUtils
import com.zaltazo.db233.crud.utils.EntityUtils
import com.zaltazo.db233.orm.OrmUtils
import com.zaltazo.db233.utils.FieldUtilsForDb233
import com.zaltazo.db233.utils.PackageScanner
import com.zaltazo.db233.utils.SqlExecuteUtils
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.sql.Connection
import java.sql.ResultSet
import java.util.LinkedList
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table
import javax.persistence.Transient
import javax.sql.DataSource
import org.apache.commons.collections4.MapUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Builder-style holder whose data sources, type mapping and log file are shared by every run made
 * on the same instance.
 */
class AutoDb {

  companion object {

    @JvmStatic
    fun create(): AutoDb {
      return AutoDb()
    }

    @JvmStatic
    val LOGGER: Logger = LoggerFactory.getLogger(AutoDb::class.java)

    @JvmStatic
    var stringDefaultLarge: Boolean = false
  }

  // Name -> DataSource
  private val dataSourceMap = mutableMapOf<String, DataSource>()
  /**
   * Used both to derive column types from field types and to convert database type names before
   * comparison; reassign it before running to target another mapping.
   */
  var javaTypeToSqlTypeMapping: JavaTypeToSqlTypeMapping = JavaTypeToSqlTypeMappingByMysql()
  /**
   * Stays null until addChangeSqlLogToFile is called, and then no SQL is written to disk.
   */
  private var outputFile: File? = null

  fun addDataSource(ds: DataSource) = addDataSource("default", ds)
  /**
   * Registering under an existing key replaces the earlier data source; the no-key overload always
   * uses "default".
   */
  fun addDataSource(key: String, ds: DataSource) = apply { this.dataSourceMap[key] = ds }
  fun removeDataSource(key: String) = apply { this.dataSourceMap.remove(key) }
  fun addChangeSqlLogToFile(outputFile: File): AutoDb {
    this.outputFile = outputFile
    return this
  }

  fun addChangeSqlLogToFile(outputFilePath: String): AutoDb {
    val file = File(outputFilePath)
    return addChangeSqlLogToFile(file)
  }

  /**
   * Only the package name of appClass is used, as the root handed to the package scan.
   */
  fun runApp(appClass: Class<*>, isAutoExecute: Boolean = true): Map<String, List<String>> {
    val packageName = appClass.`package`.name
    return runByPackage(packageName, isAutoExecute)
  }


  fun runByPackage(packageName: String, isAutoExecute: Boolean = true): Map<String, List<String>> {
    // The filter keeps a scanned class only when it is not static, not abstract, not an interface
    // and carries @Entity.
    val set = PackageScanner.scanClass(packageName, true) {
      if (Modifier.isStatic(it.modifiers)) return@scanClass false
      if (Modifier.isAbstract(it.modifiers)) return@scanClass false
      if (Modifier.isInterface(it.modifiers)) return@scanClass false
      return@scanClass it.getAnnotation(Entity::class.java) != null
    }

    return runByClass(set, isAutoExecute)
  }

  fun runByClass(entityClass: Class<*>, isAutoExecute: Boolean = true): HashMap<String, List<String>> {
    return runByClass(setOf(entityClass), isAutoExecute)
  }

  /**
   * Synchronized so that two runs on one instance cannot interleave DDL execution or rewrites of
   * the log file.
   */
  @Synchronized
  fun runByClass(entityClassList: Set<Class<*>>, isAutoExecute: Boolean = true): HashMap<String, List<String>> {

    val dsNameToChangedSqlListMap = HashMap<String, List<String>>()
    // the SQL of every data source that changed, for the log file
    val changedSqlListForFile = LinkedList<String>()


    // Each data source is compared on its own against the same entity set, with its metadata read
    // fresh.
    for ((key, ds) in dataSourceMap) {
      val sqlList = LinkedList<String>()


      // 1. 自动 表结构 维护
      val existTableToColNameToTypeMap = this.getAllTableColumnMap(ds)
      // Column changes come before index statements in sqlList, so a new column exists before an
      // index on it is created.
      val changedTableSqlList = entityClassList.flatMap {
        this.generateAutoMaintainTableSql(it, existTableToColNameToTypeMap)
      }
      sqlList.addAll(changedTableSqlList)

      // 2. 构建索引

      val existTableIndexMap: Map<String, Map<String, List<String>>> = AutoDbUtils.getAllTableIndexNameListMap(ds)
      // Both maps go table name -> index name -> column list, and generateCreateIndexSQL compares
      // them.
      val classTableIndexMap: Map<String, Map<String, List<String>>> = AutoDbUtils.getClassTableIndexMap(entityClassList)

      val indexSqlList = generateCreateIndexSQL(classTableIndexMap, existTableIndexMap)
      sqlList.addAll(indexSqlList)

      if (sqlList.isEmpty()) {
        LOGGER.warn("【自动维护表】 no changed")
        // a data source without table or index changes gets no entry in the result
        continue
      } else {
        if (outputFile != null) {
          if (!outputFile!!.exists()) {
            outputFile!!.createNewFile()
          }
          // The file holds the SQL of every data source that changed in this run.
          changedSqlListForFile.addAll(sqlList)
          // writeText overwrites, so the file is rewritten with the growing list after each
          // changed source: if source A yields 2 statements and source B 3, the file ends with 5
          // lines.
          outputFile!!.writeText(changedSqlListForFile.joinToString("\n"), Charsets.UTF_8)
        }
        if (isAutoExecute) {
          for (sql in sqlList) {
            LOGGER.warn("【自动维护表】 执行 SQL = \n {} ", sql)
            SqlExecuteUtils.executeSql(ds, sql)
          }
        } else {
          if (sqlList.isNotEmpty()) {
            // The first changed data source aborts the whole run here, after its SQL has already
            // reached the log file, so later data sources are never examined.
            throw Error("""
    【自动维护表】你的 DB 表结构和代码中的不一致. 你需要修改成一致后才可以启动
    待同步修改的 sql :
    ${sqlList.joinToString("\n")}
    """)
          }
        }
      }


      // With isAutoExecute false this is reached only when nothing changed, so the returned map is
      // then empty.
      dsNameToChangedSqlListMap[key] = sqlList
    }


    return dsNameToChangedSqlListMap

  }

  /**
   * Matching is by index name alone: an existing index with the same name but other columns gets
   * nothing, and database indexes missing from the classes are never dropped. Example: class
   * {user: {idx_a:[a], idx_b:[a,b]}} against database {user: {idx_a:[x]}} yields only "CREATE
   * INDEX idx_b ON user (a, b)". A table absent from the database map gets all of its indexes.
   */
  fun generateCreateIndexSQL(
    classTableIndexMap: Map<String, Map<String, List<String>>>,
    existTableIndexMap: Map<String, Map<String, List<String>>>
  ): List<String> {
    val createIndexSQLList = arrayListOf<String>()

    // Iterate through each table in the class index map
    for ((tableName, classIndexMap) in classTableIndexMap) {
      val existIndexMap: Map<String, List<String>> = existTableIndexMap[tableName] ?: emptyMap()

      // Check which indexes need to be created
      val indexesToAdd = classIndexMap.filter { (indexName, _) ->
        !existIndexMap.containsKey(indexName)
      }

      // Generate the SQL statements to create the missing indexes
      for ((indexName, colList) in indexesToAdd) {
        val colListStr = colList.joinToString(separator = ", ")
        val createIndexSQL = "CREATE INDEX $indexName ON $tableName ($colListStr)"
        createIndexSQLList.add(createIndexSQL)
      }
    }

    return createIndexSQLList
  }

  /**
   * Builds the entity's column map and then chooses between CREATE and ALTER by whether the
   * database already reports columns for the table.
   */
  fun generateAutoMaintainTableSql(
    entityClass: Class<*>,
    existTableToColNameToTypeMap: Map<String, Map<String, String>>,
  ): List<String> {
    val annotation = entityClass.getAnnotation(Table::class.java)
    // A missing or blank @Table name falls back to the class simple name, e.g. @Table(name = " ")
    // on UserInfo gives "UserInfo".
    val tableName = annotation?.name?.ifBlank { null } ?: entityClass.simpleName

    val fieldNameToColumnNameMap = mutableMapOf<String, String>()
    val columnNameToFieldNameMap = mutableMapOf<String, String>()
    val entityColNameToTypeMap = mutableMapOf<String, String>()


    // Fields marked with NoColumn, either Transient annotation, the transient modifier or static
    // are skipped and get no column.
    val classFields = FieldUtilsForDb233.getAllDeclaredFields(entityClass)
    for (field in classFields) {
      if (field.getAnnotation(NoColumn::class.java) != null) {
        continue
      }
      if (field.getAnnotation(Transient::class.java) != null) {
        continue
      }
      if (field.getAnnotation(kotlin.jvm.Transient::class.java) != null) {
        continue
      }
      if (Modifier.isTransient(field.modifiers)) {
        continue
      }
      if (Modifier.isStatic(field.modifiers)) {
        continue
      }
      val fieldName = field.name

      if (field.isAnnotationPresent(Id::class.java)) {
        val (columnName, columnType) = EntityUtils.getColumnNameToColumnTypePair(field, javaTypeToSqlTypeMapping)
        // The PRIMARY KEY suffix becomes part of the column type, so CREATE TABLE declares the key
        // inline, and an ALTER that adds the key column also adds it with that suffix.
        val primaryKeyType = "$columnType PRIMARY KEY"
        entityColNameToTypeMap[columnName] = primaryKeyType // 包含 Key
        fieldNameToColumnNameMap[fieldName] = columnName
        columnNameToFieldNameMap[columnName] = fieldName
      } else {
        val (columnName, columnType) = EntityUtils.getColumnNameToColumnTypePair(field, javaTypeToSqlTypeMapping)
        entityColNameToTypeMap[columnName] = columnType
        fieldNameToColumnNameMap[fieldName] = columnName
        columnNameToFieldNameMap[columnName] = fieldName
      }
    }



    // Db 中已存在的 Column SqlType 类型
    val tempExistColNameToTypeMap = existTableToColNameToTypeMap[tableName.lowercase()]
    // Lowercasing matches the keys built by getAllTableColumnMap.
    val existColNameToTypeMap = this.javaTypeToSqlTypeMapping.convertSqlTypeToJavaType(tempExistColNameToTypeMap)


    val outputSqlList = LinkedList<String>()
    // isNotEmpty is false for both null and empty maps, so a table the database lacks takes the
    // CREATE branch.
    if (MapUtils.isNotEmpty(existColNameToTypeMap)) {
      // 找到 漂移 生成 alter sql
      val alterSqlList = this.generateTableAlterSQL(
        entityClass, tableName,
        entityColNameToTypeMap, existColNameToTypeMap,
        fieldNameToColumnNameMap,
        columnNameToFieldNameMap,
      )
      outputSqlList.addAll(alterSqlList)
    } else {
      // 生成创建语句
      val createSqlList = this.generateTableCreateSQL(
        entityClass,
        tableName,
        entityColNameToTypeMap,
        fieldNameToColumnNameMap
      )

      outputSqlList.addAll(createSqlList)
    }

    return outputSqlList
  }

  /**
   * Column order follows insertion into the LinkedHashMap from mutableMapOf, that is, field order.
   * If the mapping gave {id: "BIGINT PRIMARY KEY", name: "VARCHAR(255)"}, the body would be "id
   * BIGINT PRIMARY KEY,\nname VARCHAR(255)". No column defaults are emitted here.
   */
  fun generateTableCreateSQL(
    entityClass: Class<*>,
    tableName: String,
    // key is columnName
    colNameToTypeMap: Map<String, String>,
    fieldNameToColumnNameMap: Map<String, String>
  ): List<String> {
    val columnCsv = colNameToTypeMap.entries.joinToString(",\n") { "${it.key} ${it.value}" }

    val createSql = """
        CREATE TABLE $tableName (
           $columnCsv
        ) charset utf8mb4, engine innodb
    """.trimIndent()
    return mutableListOf(createSql)
  }

  /**
   * Columns are compared by name only, ignoring case, so a changed type produces no statement.
   * Example: entity {id, Name, level} against database {id, name, old} adds level, drops old and
   * treats Name as matching name.
   */
  fun generateTableAlterSQL(
    entityClass: Class<*>,
    tableName: String,
    colNameToTypeMap: Map<String, String>,
    existColNameToTypeMap: Map<String, String>,
    fieldNameToColumnNameMap: Map<String, String>,
    columnNameToFieldNameMap: Map<String, String>,
  ): List<String> {
    // The entity is instantiated on every ALTER path, even when no column will be added.
    val columnNameToDefaultSqlValueMap =
      this.generateColumnNameToDefaultValueMap(entityClass, fieldNameToColumnNameMap)

    val existingColumns = existColNameToTypeMap.keys
    val javaClassColumns = colNameToTypeMap.keys

    val columnsToAddList: List<String> = javaClassColumns.filter { col ->
      existingColumns.none { existing -> col.lowercase() == existing.lowercase() }
    }
    val columnsToRemoveList: List<String> = existingColumns.filter { existing ->
      javaClassColumns.none { newColName -> existing.lowercase() == newColName.lowercase() }
    }


    val alterTableSQL = ArrayList<String>()


    // Add new columns
    if (columnsToAddList.isNotEmpty()) {
      for (colName in columnsToAddList) {
        // Never null here, because colName comes from this map's own keys.
        val sqlType = colNameToTypeMap[colName]
        val defaultValue = columnNameToDefaultSqlValueMap[colName]
        if (defaultValue == null) {
          alterTableSQL.add("ALTER TABLE $tableName ADD COLUMN $colName $sqlType;")
        } else {
          alterTableSQL.add("ALTER TABLE $tableName ADD COLUMN $colName $sqlType default $defaultValue;")
        }
      }
    }

    // Remove deleted columns
    if (columnsToRemoveList.isNotEmpty()) {
      for (colName in columnsToRemoveList) {
        // Dropping removes the column and its data for every database column that has no entity
        // field.
        alterTableSQL.add("ALTER TABLE $tableName DROP COLUMN $colName;")
      }
    }

    return alterTableSQL
  }

  fun generateColumnNameToDefaultValueMap(
    entityClass: Class<*>,
    fieldNameToColumnNameMap: Map<String, String>
  ): Map<String, String> {
    val columnNameToDefaultValueMap = mutableMapOf<String, String>()

    // The entity must have a no-arg constructor. Initial field values become column defaults, e.g.
    // `var level: Int = 1` adds "default" plus the OrmUtils.toSqlValue literal for 1. Only new
    // columns in the ALTER path get defaults; CREATE TABLE has none.
    val entity = entityClass.getDeclaredConstructor().newInstance()
    val allFields: List<Field> = FieldUtilsForDb233.getAllDeclaredFields(entityClass)
    for (declaredField in allFields) {
      if (declaredField.getAnnotation(Id::class.java) != null) {
        continue
      }
      val fieldName = declaredField.name
      // Fields excluded earlier, such as static or transient ones, have no column name and are
      // skipped.
      val columnName = fieldNameToColumnNameMap[fieldName] ?: continue

      // Needed to read private backing fields, which Kotlin properties compile to.
      declaredField.setAccessible(true)
      val value = declaredField[entity]

      if (value != null) {
        val sqlValue = OrmUtils.toSqlValue(value)
        columnNameToDefaultValueMap[columnName] = sqlValue
      }
    }

    return columnNameToDefaultValueMap
  }

  /**
   * Returns lowercase table name -> column name -> TYPE_NAME for base tables only, so views are
   * left out. Lookups are scoped to the connection's current catalog. TYPE_NAME carries no size,
   * e.g. VARCHAR for a varchar(255) column.
   */
  fun getAllTableColumnMap(dataSource: DataSource): Map<String, Map<String, String>> {
    val tableToColumnMap = mutableMapOf<String, MutableMap<String, String>>() // lowercase -> colName to type
    var connection: Connection? = null
    var resultSet: ResultSet? = null
    var tableNamesResultSet: ResultSet? = null
    try {
      connection = dataSource.connection
      val metaData = connection.metaData
      val currentDatabase = connection.catalog
      tableNamesResultSet = metaData.getTables(currentDatabase, null, null, arrayOf("TABLE"))
      while (tableNamesResultSet.next()) {
        val tableName = tableNamesResultSet.getString("TABLE_NAME")
        // the previous table's columns are closed before the next table's are read
        resultSet?.close()
        resultSet = metaData.getColumns(currentDatabase, null, tableName, null)
        while (resultSet.next()) {
          val columnName = resultSet.getString("COLUMN_NAME")
          val columnDefinition = resultSet.getString("TYPE_NAME")
          // Created lazily, so a table with no reported columns gets no entry, and two tables
          // differing only in case share one entry.
          val colNameToTypeMap = tableToColumnMap.getOrPut(tableName.lowercase()) { mutableMapOf() }
          colNameToTypeMap[columnName] = columnDefinition
        }
      }
    } finally {
      resultSet?.close()
      tableNamesResultSet?.close()
      connection?.close()
    }
    return tableToColumnMap
  }

  @Deprecated("仅限用于测试用")
  fun dropTableByClass(entityClassList: Set<Class<*>>, isAutoExecute: Boolean = true): Map<String, List<String>> {

    val dsNameToChangedSqlListMap = HashMap<String, List<String>>()

    for ((key, ds) in dataSourceMap) {
      val sqlList = LinkedList<String>()


      val changedTableSqlList = entityClassList.mapNotNull {
        val tableName = EntityUtils.getTableName(it)
        if (tableName.isBlank()) {
          return@mapNotNull null
        }
        "Drop Table If Exists $tableName "
      }
      sqlList.addAll(changedTableSqlList)

      if (isAutoExecute) {
        for (sql in sqlList) {
          LOGGER.warn("【自动维护表】 执行 SQL = \n {} ", sql)
          SqlExecuteUtils.executeSql(ds, sql)
        }
      } else {
        if (sqlList.isNotEmpty()) {
          // With isAutoExecute false, any non-blank table name makes the first data source throw
          // here.
          throw Error("""
    【自动维护表】你的 DB 表结构和代码中的不一致. 你需要修改成一致后才可以启动
    待同步修改的 sql :
    ${sqlList.joinToString("\n")}
    """)
        }
      }

      dsNameToChangedSqlListMap[key] = sqlList
    }

    return dsNameToChangedSqlListMap
  }


}
