/*
 * Builds two index descriptions of the same shape, table name to index name to ordered column
 * names. One is read from a live database through JDBC metadata, and the other comes from the
 * @Table(indexes) annotations of entity classes. The two methods share no state. The database read
 * opens and closes its own connection on each call. A table with no indexes maps to an empty inner
 * map in both results.
 */
package com.zaltazo.db233.autodb.utils

import com.zaltazo.db233.utils.CollectionUtilsForDb233
import com.zaltazo.db233.utils.StringUtilsForDb233

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.ResultSet

import javax.persistence.Index
import javax.persistence.Table
import javax.sql.DataSource

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object AutoDbUtils {

    @JvmStatic
    val LOGGER: Logger = LoggerFactory.getLogger(AutoDbUtils::class.java)

    /**
     * 获取数据库的实际索引信息
     */
    @JvmStatic
    fun getAllTableIndexNameListMap(dataSource: DataSource): Map<String, Map<String, List<String>>> {
        // 手动创建索引键值对
        val indexInfoMap = mutableMapOf<String, MutableMap<String, MutableList<String>>>()

        // All start as null so the finally block closes only what was actually opened, even when
        // getting the connection fails.
        var connection: Connection? = null
        var resultSet: ResultSet? = null
        var tableNames: ResultSet? = null
        try {
            connection = dataSource.connection
            val metaData: DatabaseMetaData = connection.metaData

            // 获取所有表名, of the connection's database only, as AutoDb reads the columns
            val currentDatabase = connection.catalog
            // Only the catalog is set. Null schema and table name patterns mean no filtering on
            // them in JDBC, and the type filter keeps ordinary tables and leaves out views.
            tableNames = metaData.getTables(currentDatabase, null, null, arrayOf("TABLE"))
            while (tableNames.next()) {
                val tableName = tableNames.getString("TABLE_NAME")

                val indexMap = mutableMapOf<String, MutableList<String>>()
                // unique=false asks for every index, not only unique ones; approximate=false asks
                // for exact values. The previous table's result set is closed first.
                resultSet?.close()
                resultSet = metaData.getIndexInfo(currentDatabase, null, tableName, false, false)
                // JDBC orders these rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so
                // columns are appended in their position within each index; e.g. rows (idx_ab, a)
                // and (idx_ab, b) give idx_ab -> [a, b].
                while (resultSet.next()) {
                    val indexName = resultSet.getString("INDEX_NAME")
                    val columnName = resultSet.getString("COLUMN_NAME")
                    // Rows with a null index or column name, such as table statistic rows, are
                    // skipped rather than stored under a null key.
                    if (indexName != null && columnName != null) {
                        val columns = indexMap.getOrDefault(indexName, mutableListOf())
                        columns.add(columnName)
                        indexMap[indexName] = columns
                    }
                }

                // The table is recorded even when it had no usable index rows, so it gets an empty
                // map.
                indexInfoMap[tableName] = indexMap
            }
        } finally {
            // Resources are closed in reverse order of opening, with the connection last.
            resultSet?.close()
            tableNames?.close()
            connection?.close()
        }

        return indexInfoMap
    }

    /**
     * 获取类的索引信息
     */
    @JvmStatic
    fun getClassTableIndexMap(entityClassList: Set<Class<*>>): Map<String, Map<String, List<String>>> {
        val indexMap = mutableMapOf<String, Map<String, MutableList<String>>>()
        for (clazz in entityClassList) {
            // 表名
            val tableAnnotation: Table? = clazz.getAnnotation(Table::class.java)
            // Classes without @Table contribute nothing to the result, not even an empty entry.
            if (tableAnnotation == null) {
                continue
            }
            val tableName: String = tableAnnotation.name.ifBlank { clazz.simpleName }

            // index 信息
            val indexAnnotations: Array<Index> = tableAnnotation.indexes
            val indexInfoMap = mutableMapOf<String, MutableList<String>>()
            for (indexAnnotation: Index in indexAnnotations) {
                val indexName: String = indexAnnotation.name
                // Unnamed @Index entries are dropped because the index name is the map key.
                if (StringUtilsForDb233.isBlank(indexName)) {
                    continue
                }

                // 索引下面的字段拆分到需要 ,
                val columnList: List<String> = indexAnnotation.columnList.split(",")
                    .map {
                        it.trim()
                    }
                if (CollectionUtilsForDb233.isEmpty(columnList)) {
                    continue
                }
                indexInfoMap[indexName] = columnList.toMutableList()
            }

            // A table whose @Table lists no usable indexes still gets an empty inner map.
            indexMap[tableName] = indexInfoMap
        }
        return indexMap
    }

}
