/*
 * Maps entity field types to MySQL column types and maps column types read back from the database
 * to Java type names. An enum becomes VARCHAR(255). A @Lob field, or any String while
 * AutoDb.stringDefaultLarge is set, becomes LONGTEXT or LONGBLOB. Any other type is looked up by
 * its boxed class, so a primitive and its box get the same column type.
 */
package com.zaltazo.db233.autodb.typeMapping

import com.example.autodb.AutoDb
import com.zaltazo.db233.exception.Db233Exception
import java.math.BigDecimal
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.Date

class JavaTypeToSqlTypeMappingByMysql : JavaTypeToSqlTypeMapping {

    /**
     * Boxed type -> MySQL column type. A String becomes VARCHAR, to which EntityUtils adds the length.
     */
    private val javaTypeToSqlTypeMap: Map<Class<*>, String> = mapOf(
        Byte::class.javaObjectType to "TINYINT",
        Short::class.javaObjectType to "SMALLINT",
        Int::class.javaObjectType to "INT",
        Long::class.javaObjectType to "BIGINT",
        Float::class.javaObjectType to "FLOAT",
        Double::class.javaObjectType to "DOUBLE",
        Boolean::class.javaObjectType to "TINYINT(1)",
        Char::class.javaObjectType to "CHAR(1)",
        BigDecimal::class.java to "DECIMAL(20,4)",
        String::class.java to "VARCHAR",
        ByteArray::class.java to "BLOB",
        Date::class.java to "DATETIME",
        Timestamp::class.java to "DATETIME",
        LocalDateTime::class.java to "DATETIME",
    )

    /**
     * Keyed by the bare upper-case type name that convertSqlTypeToJavaType extracts, so a length
     * or an UNSIGNED suffix does not change the result.
     */
    private val sqlTypeToJavaTypeMap: Map<String, String> = mapOf(
        "TINYINT" to "Byte", "SMALLINT" to "Short", "INT" to "Integer", "BIGINT" to "Long",
        "FLOAT" to "Float", "DOUBLE" to "Double", "DECIMAL" to "BigDecimal", "CHAR" to "Character",
        "VARCHAR" to "String", "LONGTEXT" to "String", "BLOB" to "byte[]", "LONGBLOB" to "byte[]",
        "DATETIME" to "Date",
    )

    override fun mapJavaTypeToMySQLType(javaType: Class<*>, isLargeObj: Boolean): String {
        // An enum is stored by name.
        if (javaType.isEnum) {
            return "VARCHAR(255)"
        }
        if (isLargeObj || (AutoDb.stringDefaultLarge && javaType == String::class.java)) {
            // Only a byte array becomes LONGBLOB; any other large object, whatever its Java type,
            // becomes LONGTEXT.
            return if (javaType == ByteArray::class.java) "LONGBLOB" else "LONGTEXT"
        }
        // javaObjectType turns a primitive such as int into Integer, the form the map's keys use;
        // a type with no entry throws Db233Exception.
        return javaTypeToSqlTypeMap[javaType.kotlin.javaObjectType]
            ?: throw Db233Exception("no MySQL column type for java type ${javaType.name}")
    }

    override fun convertSqlTypeToJavaType(colNameToSqlTypeMap: Map<String, String>?): Map<String, String> {
        // A type this mapping never writes keeps its SQL name.
        return colNameToSqlTypeMap?.mapValues {
            // For example 'bigint(20) unsigned' is cut to 'bigint', upper-cased to BIGINT and
            // mapped to Long, and 'int unsigned' becomes INT and maps to Integer.
            val sqlType = it.value.substringBefore('(').substringBefore(' ').uppercase()
            sqlTypeToJavaTypeMap[sqlType] ?: it.value
        } ?: emptyMap()
    }
}
