package com.zaltazo.db233.orm

import com.zaltazo.db233.exception.Db233Exception
import com.zaltazo.db233.utils.ReflectUtilsForDb233
import com.zaltazo.db233.utils.SqlColumnUtil
import java.sql.Timestamp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import javax.persistence.Table
import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.lang3.StringUtils

object OrmUtils {

    fun getTableName(obj: Any): String {
        if (obj is Class<*>) {
            return getTableNameByClass(obj)
        } else {
            val clazz = obj.javaClass
            return getTableNameByClass(clazz)
        }
    }

    val yyyyMMdd_hhmmss: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun getTableNameByClass(clazz: Class<*>): String {
        val table = clazz.getAnnotation(Table::class.java)?.name?.ifBlank { null }
        return table ?: clazz.simpleName
    }

    fun toSqlValue(value: Any?): String {
        if (value == null) {
            return "null"
        }

        // before check placeholder
        if (value.toString() == PLACEHOLDER) {
            return PLACEHOLDER
        }

        // after check string (an enum by its name, quotes and backslashes escaped) + datetime (a
        // LocalDateTime as a date; the shared format is not thread-safe)
        if (value is CharSequence || value is Enum<*>) {
            val text = if (value is Enum<*>) value.name else value.toString()
            return '\'' + text.replace("\\", "\\\\").replace("'", "''") + '\''
        } else if (value is Date) {
            return '\'' + synchronized(yyyyMMdd_hhmmss) { yyyyMMdd_hhmmss.format(value) } + '\''
        } else if (value is LocalDateTime) {
            return toSqlValue(Timestamp.valueOf(value))
        }

        // other use toString
        return value.toString()
    }

    @JvmStatic
    fun <T> ormToInsertSql(tempValueList: List<T>): String {
        if (CollectionUtils.isEmpty(tempValueList)) {
            throw Db233Exception("Must set values! ")
        }
        val valueList = tempValueList.filterNotNull()
        val data = valueList[0]
        if (data == null) {
            return ""
        }
        val tableName = getTableName(data)

        // like map: { id=primaryKey, name=x, gender=y}
        val clazz = data.javaClass
        val columnNameToFieldMap = SqlColumnUtil.getColumnName2FieldMap(clazz)

        // table column name list
        val columnNameList = columnNameToFieldMap.keys.sorted()

        // construct "('a', 'b', ?)"
        val valueSqlList: List<String> = valueList
            .map {
                // loop begin
                // ['a', 'b', ?]
                val valueSql = StringBuilder()
                valueSql.append("(")

                // loop columnName, and put mapping field value
                for (columnName in columnNameList) {
                    val field = columnNameToFieldMap[columnName]

                    // flag: if need use "?", just use "?"
                    val fieldValue: Any? = ReflectUtilsForDb233.getFieldValue(it, field)
                    val sqlValueByType = toSqlValue(fieldValue)

                    // write it
                    valueSql.append(sqlValueByType).append(", ")
                }

                // delete last ", "
                valueSql.delete(valueSql.length - 2, valueSql.length) // delete last ", "
                valueSql.append(")") // add ")"

                // loop end
                valueSql.toString()
            }
            .filter { StringUtils.isNotBlank(it) }

        // if you can't diff filed type, check "getFieldValue"


        // build sql
        return """
            Insert Into $tableName (${columnNameList.joinToString(",")}) Values ${valueSqlList.joinToString(",")}
        """.trimIndent()
    }

    const val PLACEHOLDER = "?"


}
