/*
 * Builds SQL pieces from JPA-annotated entity classes by reflection: table names, column names and
 * values, column type declarations, and a WHERE clause for a primary key.
 * getTableNameAndPkConditionSql registers the entity with CrudManager if needed, reads the table's
 * cached key columns by table name, and turns a single or composite key value into equality terms
 * joined by AND. Column discovery goes through isNotNeedToHandleField and getFieldColumnName. @Id
 * fields are routed to getPrimaryKeyColumnNameValueMap, so a composite key spreads into one entry
 * per key column. getAllColumnNameCsv passes a column-name producer to EntityCacheManager.
 */
package com.zaltazo.db233.crud.utils

import com.example.autodb.AbstractEntity
import com.example.autodb.AutoDb
import com.zaltazo.db233.autodb.typeMapping.JavaTypeToSqlTypeMapping
import com.zaltazo.db233.crud.CrudManager
import com.zaltazo.db233.entityCache.EntityCacheManager
import com.zaltazo.db233.exception.Db233Exception
import com.zaltazo.db233.utils.FieldUtilsForDb233
import com.zaltazo.db233.utils.JsonUtilsForDb233
import com.zaltazo.db233.utils.ObjectUtilsForDb233
import com.zaltazo.db233.utils.StringUtilsForDb233
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.Date
import java.util.UUID
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table
import javax.persistence.Transient

object EntityUtils {

    /*
     * 获取表名 and 主键条件. condition
     */
    fun <PK, T : AbstractEntity<PK>> getTableNameAndPkConditionSql(
        clazz: Class<T>,
        pkObj: PK,
    ): Pair<String, String> {

        // 1. 如果没有表
        if (CrudManager.instance.isNotContainsEntity(clazz)) {
            // The lookup below needs the table's entry to exist; if it is absent the !! throws
            // NullPointerException.
            CrudManager.instance.autoInitEntity(clazz)
        }

        // 2. 表
        val tableName = getTableName(clazz)
        val cachePkCol = CrudManager.instance.getTableToPkColListMap()[tableName]!!

        // 3. 获取出主键的列名 和 值
        val isSingleCol = isSingleColType(pkObj!!::class.java)
        val pkColNameValueMap = hashMapOf<String, Any?>()
        // The runtime class of pkObj is tested, so a Long key 5 arrives as java.lang.Long and
        // counts as one column. A null pkObj has already thrown at the !!, and any class not
        // accepted by isSingleColType is read as a composite key object.
        if (isSingleCol) {
            // 单主键
            if (cachePkCol.size == 1) {
                // Example: cachePkCol [id] and key 5 give {id=5}.
                val pkName = cachePkCol.first()
                pkColNameValueMap[pkName] = pkObj
            } else {
                // A single-value key with zero or several cached key columns cannot be matched to
                // a column.
                throw Db233Exception(
                    StringUtilsForDb233.format(
                        "主键列有误. class={}, cachePkCol={}, pk={}, ",
                        clazz.name,
                        cachePkCol,
                        JsonUtilsForDb233.toJsonString(pkObj)
                    )
                )
            }
        } else {
            // Each @Column or @Id field of the key object becomes a term. The map is a HashMap, so
            // the order of the AND terms follows hashing, not declaration.
            pkColNameValueMap += getAllColumnToValueMap(pkObj)
        }

        // 4. 主键的 Where condition
        val pkCondition = pkColNameValueMap
            .map {
                val value = it.value
                if (value == null) {
                    it.key + " = null"
                } else if (value is Number || value is Boolean) {
                    // Numbers and booleans are written unquoted. Other values are quoted, with
                    // backslashes doubled before single quotes are doubled. Example: {id=5,
                    // name=O'Neil} gives id = 5 AND name = 'O''Neil', in map order.
                    it.key + " = " + value
                } else {
                    // 转义字符串中的引号和反斜杠
                    it.key + " = '" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'"
                }
            }
            .joinToString(" AND ")

        // 5. 表名 + 主键 成功
        return Pair(tableName, pkCondition)
    }


    @JvmStatic
    fun <T> getTableName(clazz: Class<T>): String {
        // Without @Entity the result is "". Otherwise it is the @Table name when that is not
        // blank, else the simple class name, so @Table(name="") on UserInfo gives UserInfo.
        val entityAnno = clazz.getAnnotation(Entity::class.java)
        if (entityAnno == null) {
            return ""
        }

        var tableName = clazz.simpleName
        val tableAnno = clazz.getAnnotation(Table::class.java)
        if (tableAnno == null) {
            return tableName
        }
        return if (StringUtilsForDb233.isBlank(tableAnno.name)) {
            tableName
        } else {
            tableAnno.name
        }
    }

    /**
     * 是否单列组成的类型.
     *
     * 1. 基本类型
     * 2. 不是 单列, 联合主键之类. 没有
     *
     * @param fieldType field type
     * @return is single col
     */
    @JvmStatic
    fun isSingleColType(fieldType: Class<*>): Boolean {
        // isPrimitive already covers every javaPrimitiveType check, including short. Any class not
        // listed here, enums included, is treated as a multi-column key.
        return fieldType.isPrimitive
            || fieldType == Byte::class.javaPrimitiveType
            || fieldType == Char::class.javaPrimitiveType
            || fieldType == Boolean::class.javaPrimitiveType
            || fieldType == Long::class.javaPrimitiveType
            || fieldType == Int::class.javaPrimitiveType
            || fieldType == Double::class.javaPrimitiveType
            || fieldType == Float::class.javaPrimitiveType
            // byte[]
            || fieldType == ByteArray::class.java

            /*---  java 基本类型 ---*/
            || fieldType == String::class.java
            // date
            || fieldType == Date::class.java
            || fieldType == Timestamp::class.java
            || fieldType == LocalDateTime::class.java
            // number
            || fieldType == Byte::class.javaObjectType
            || fieldType == Char::class.javaObjectType
            || fieldType == Boolean::class.javaObjectType
            || fieldType == Long::class.javaObjectType
            || fieldType == Int::class.javaObjectType
            || fieldType == Double::class.javaObjectType
            || fieldType == Float::class.javaObjectType
            || fieldType == Short::class.javaObjectType
            || fieldType == BigDecimal::class.java
            || fieldType == UUID::class.java
    }

    @JvmStatic
    fun getPrimaryKeyFieldColNameList(pkField: Field): List<String> {
        val pkColNameList = ArrayList<String>()
        val fieldType = pkField.type
        // A single-column key yields one name. For a key class, only fields carrying @Column
        // contribute, in the order getAllDeclaredFields returns them, each named by its annotation
        // or else by the field name.
        if (isSingleColType(fieldType)) {
            val pkName = getPrimaryKeyFieldSingleName(pkField)
            pkColNameList.add(pkName)
        } else {
            // 联合主键
            val allDeclaredFields = FieldUtilsForDb233.getAllDeclaredFields(fieldType)
            allDeclaredFields.forEach {
                val columnAnnotation = it.getAnnotation(Column::class.java)

                // 没有被标注, 直接跳过
                if (columnAnnotation == null) {
                    return@forEach
                }

                // 空白字段名, 使用 field name 做.
                if (StringUtilsForDb233.isBlank(columnAnnotation.name)) {
                    pkColNameList.add(it.name)
                } else {
                    // 主键
                    pkColNameList += columnAnnotation.name
                }
            }
        }
        return pkColNameList
    }

    @JvmStatic
    fun getPrimaryKeyColumnNameValueMap(pkField: Field, obj: Any): Map<String, Any?> {
        // a key not set yet, as in a new instance, maps its columns to null
        val colNameValueMap = linkedMapOf<String, Any?>()
        val fieldType = pkField.type
        if (isSingleColType(fieldType)) {
            // 单列
            val pkName = getPrimaryKeyFieldSingleName(pkField)
            // Accessibility is forced first so private key fields can be read.
            pkField.isAccessible = true
            val value = pkField.get(obj)
            colNameValueMap[pkName] = value
        } else {
            // 联合主键: the key object's fields
            pkField.isAccessible = true
            // A null key object leaves each key column in the map with a null value.
            val pkObj = pkField.get(obj)
            val allDeclaredFields = FieldUtilsForDb233.getAllDeclaredFields(fieldType)
            allDeclaredFields.forEach {
                // Key-class fields pass the same filter as entity fields. An @Id-only field there
                // has no @Column, so getFieldColumnName maps it under "".
                if (isNotNeedToHandleField(it)) {
                    return@forEach
                }
                it.isAccessible = true
                val colName = getFieldColumnName(it)
                val colValue = pkObj?.let { key -> it.get(key) }
                colNameValueMap[colName] = colValue
            }
        }
        return colNameValueMap
    }

    @JvmStatic
    fun getAllColumnToValueMap(obj: Any): Map<String, Any?> {
        // HashMap order is not declaration order, and getAllColumnNameCsv inherits this order.
        val colNameValueMap = hashMapOf<String, Any?>()
        val objClass = obj::class.java

        val allDeclaredFields = FieldUtilsForDb233.getAllDeclaredFields(objClass)
        allDeclaredFields.forEach {
            // 不参与映射的
            if (isNotNeedToHandleField(it)) {
                return@forEach
            }

            // 主键等特殊, 必须执行
            val idAnno = it.getAnnotation(Id::class.java)
            // The @Id branch runs before the plain column path, so a composite key adds one entry
            // per key column instead of one entry for the key object.
            if (idAnno != null) {
                val colValue = getPrimaryKeyColumnNameValueMap(it, obj)
                colNameValueMap.putAll(colValue)
                return@forEach
            }

            // 正常 Column
            val colName = getFieldColumnName(it)
            val isColNameBlank = StringUtilsForDb233.isBlank(colName)
            if (isColNameBlank) {
                return@forEach
            }
            it.isAccessible = true
            val colValue = it.get(obj)
            colNameValueMap[colName] = colValue
        }

        return colNameValueMap
    }

    @JvmStatic
    fun getFieldColumnName(it: Field): String {
        // Example: @Column(name="user_name") on userName gives user_name, and @Column with a blank
        // name gives userName.
        val columnAnnotation = it.getAnnotation(Column::class.java)
        if (columnAnnotation == null) {
            return ""
        }
        if (StringUtilsForDb233.isBlank(columnAnnotation.name)) {
            return it.name
        } else {
            return columnAnnotation.name
        }
    }

    /**
     * @param pkField 主键
     * @return its @Column name when that is set, else the field name
     */
    @JvmStatic
    fun getPrimaryKeyFieldSingleName(pkField: Field): String {
        // The fallback only matters when there is no @Column. An @Id-only field id then gives id.
        return getFieldColumnName(pkField).ifBlank { pkField.name }
    }

    @JvmStatic
    fun isNotNeedToHandleField(field: Field): Boolean {
        // 静态不参与 column
        if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)) {
            // Static fields and fields with the Java transient modifier never map to columns.
            return true
        }

        // @Transient 不参与持久化
        if (field.getAnnotation(Transient::class.java) != null) {
            // This is javax.persistence.Transient, the annotation, which is separate from the
            // modifier checked above.
            return true
        }

        // no column & id 不用映射
        return ObjectUtilsForDb233.isAllNull(
            field.getAnnotation(Id::class.java),
            field.getAnnotation(Column::class.java)
        )
    }

    /**
     * Inverse of isNotNeedToHandleField, for callers that filter to the fields that map to
     * columns.
     */
    @JvmStatic
    fun isNeedToHandleField(field: Field) = !isNotNeedToHandleField(field)

    @JvmStatic
    fun getColumnNameToColumnTypePair(
        field: Field,
        mapping: JavaTypeToSqlTypeMapping,
    ): Pair<String, String> {
        val columnAnnotation = field.getAnnotation(Column::class.java)
        //---  大字段 ---//
        val isLargeObj = field.getAnnotation(Lob::class.java) != null

        val fieldJavaType = field.type
        // The @Lob flag is passed so the mapping can pick a large type for the same Java class.
        var fieldType = mapping.mapJavaTypeToMySQLType(fieldJavaType, isLargeObj)
        val annotatedName = columnAnnotation?.name
        val columnName = if (annotatedName.isNullOrBlank()) field.name else annotatedName
        // Without @Column the length falls back to 255, which is also the JPA default for
        // @Column.length.
        val fieldTypeLength = columnAnnotation?.length ?: 255
        val isFieldNeedLength = isClassNeedLength(fieldJavaType)

        // a large type, as every String is with AutoDb.stringDefaultLarge, takes no length
        if (isLargeObj || AutoDb.stringDefaultLarge) {
            return Pair(columnName, fieldType)
        }


        // Only String fields get a length, and only if the mapped type has no parenthesis yet.
        // Example: a mapping result VARCHAR with @Column(length=64) becomes VARCHAR(64).
        if (isFieldNeedLength && !fieldType.contains("(")) {
            fieldType += "($fieldTypeLength)"
        }

        return Pair(columnName, fieldType)
    }

    private fun isClassNeedLength(javaType: Class<*>) = javaType == String::class.java

    fun <T> getAllColumnNameCsv(clazz: Class<T>): String {

        return EntityCacheManager.getInstance().getOrCreateAllColumnNameCsv(clazz) {
            // newInstance needs an accessible no-arg constructor. Only the keys of the resulting
            // map are used, so the default field values do not matter, and a null composite key
            // still lists its column names.
            val obj = clazz.newInstance()
            getAllColumnToValueMap(obj!!).keys.toList()
        }
    }

}
