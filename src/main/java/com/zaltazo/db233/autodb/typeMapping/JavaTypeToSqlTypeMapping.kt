package com.zaltazo.db233.autodb.typeMapping

interface JavaTypeToSqlTypeMapping {

    /**
     * @param isLargeObj the field is marked @Lob
     * @return the column type
     */
    fun mapJavaTypeToMySQLType(javaType: Class<*>, isLargeObj: Boolean): String

    /**
     * @param colNameToSqlTypeMap column name to SQL type name, or null
     * @return column name to Java type name
     */
    fun convertSqlTypeToJavaType(colNameToSqlTypeMap: Map<String, String>?): Map<String, String>
}
