/*
 * Runs SQL through JDBC on a DataSource and turns each result row into a value of a requested
 * class. The companion picks an OrmConvertStrategy for that class: enum, List and Map are checked
 * first, then a table of boxed types, and any other class is treated as an entity. executeQuery
 * asks for the strategy once, builds the column-to-field map only for entities, and hands every
 * row to the strategy's autoMatch. executeQuerySingle keeps just the first of those values.
 */
package com.zaltazo.db233.db

import com.zaltazo.db233.orm.OrmConvertStrategy
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByByte
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByDate
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByDouble
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByEntity
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByEnum
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByFloat
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByInteger
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByList
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByLong
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByMap
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByShort
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByString
import com.zaltazo.db233.orm.strategy.OrmConvertStrategyByTimestamp
import com.zaltazo.db233.orm.strategy.OrmStrategyBigDecimal
import com.zaltazo.db233.orm.strategy.OrmStrategyByBoolean
import com.zaltazo.db233.utils.SqlColumnUtil
import java.math.BigDecimal
import java.sql.SQLException
import java.sql.Timestamp
import java.util.Date
import javax.sql.DataSource

/**
 * Runs SQL on the data source. Each call takes its own connection and closes it; SQLException
 * passes through unchanged.
 */
class Db(val dataSource: DataSource) {

    /**
     * The map is built once when the companion is initialised and reused by every call.
     */
    companion object {

        /**
         * Boxed type -> strategy
         */
        private val typeToStrategyMap: Map<Class<*>, OrmConvertStrategy> = mapOf(
            Byte::class.javaObjectType to OrmConvertStrategyByByte.instance,
            Short::class.javaObjectType to OrmConvertStrategyByShort.instance,
            Int::class.javaObjectType to OrmConvertStrategyByInteger.instance,
            Long::class.javaObjectType to OrmConvertStrategyByLong.instance,
            Float::class.javaObjectType to OrmConvertStrategyByFloat.instance,
            Double::class.javaObjectType to OrmConvertStrategyByDouble.instance,
            Boolean::class.javaObjectType to OrmStrategyByBoolean.instance,
            String::class.java to OrmConvertStrategyByString.instance,
            BigDecimal::class.java to OrmStrategyBigDecimal.instance,
            java.sql.Date::class.java to OrmConvertStrategyByDate.instance,
            Timestamp::class.java to OrmConvertStrategyByTimestamp.instance,
            Date::class.java to OrmConvertStrategyByTimestamp.instance,
        )

        /**
         * The strategy for a requested type. Any class that no strategy covers is an entity.
         */
        @JvmStatic
        fun getOrmConvertStrategy(clazz: Class<*>): OrmConvertStrategy = when {
            // Enum, List and Map are tested by kind rather than by exact class, so any enum and
            // any List or Map implementation match before the table lookup.
            clazz.isEnum -> OrmConvertStrategyByEnum.instance
            // isAssignableFrom accepts the interface itself as well as its implementations, so a
            // request for List::class.java, as the tests make, matches here.
            List::class.java.isAssignableFrom(clazz) -> OrmConvertStrategyByList.instance
            Map::class.java.isAssignableFrom(clazz) -> OrmConvertStrategyByMap.instance
            else -> typeToStrategyMap[clazz.kotlin.javaObjectType] ?: OrmConvertStrategyByEntity.instance
        }
    }

    /**
     * @param values bound to the statement's ? in order; an enum is bound by its name
     * @return affected row count
     */
    @Throws(SQLException::class)
    fun executeUpdate(sql: String, vararg values: Any?): Int {
        // use closes the connection and the statement even when executeUpdate throws; JDBC
        // parameter indexes start at 1, hence index + 1.
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { statement ->
                values.forEachIndexed { index, value ->
                    statement.setObject(index + 1, if (value is Enum<*>) value.name else value)
                }
                // Returning from inside both use blocks still closes the statement, then the
                // connection, because use is inline and closes in a finally.
                return statement.executeUpdate()
            }
        }
    }

    /**
     * Each row becomes a value of clazz.
     */
    @Throws(SQLException::class)
    fun <T> executeQuery(sql: String, clazz: Class<T>): MutableList<T> {
        // Chosen once for the query; every row goes through the same strategy.
        val strategy = getOrmConvertStrategy(clazz)
        // Only an entity is filled field by field.
        val columnNameToFieldMap = if (strategy === OrmConvertStrategyByEntity.instance) {
            // For an entity, column names are matched to fields before any row is read, so this
            // reflection runs once per query and not once per row.
            SqlColumnUtil.getColumnName2FieldMap(clazz)
        } else {
            // Strategies other than the entity one are passed an empty map.
            emptyMap()
        }
        dataSource.connection.use { connection ->
            connection.prepareStatement(sql).use { statement ->
                statement.executeQuery().use { resultSet ->
                    val rowList = mutableListOf<T>()
                    // A query with no rows gives an empty list, which executeQuerySingle turns
                    // into null.
                    while (resultSet.next()) {
                        // A row's value can itself be null, as the tests show for an enum name
                        // with no constant, so the list may hold null entries.
                        @Suppress("UNCHECKED_CAST")
                        rowList.add(strategy.autoMatch(resultSet, null, clazz, columnNameToFieldMap) as T)
                    }
                    // The list is returned while the result set, statement and connection are
                    // still open; the use blocks then close them in that order.
                    return rowList
                }
            }
        }
    }

    /**
     * The first row, or null when there is none.
     */
    @Throws(SQLException::class)
    fun <T> executeQuerySingle(sql: String, clazz: Class<T>): T? = executeQuery(sql, clazz).firstOrNull()
}
