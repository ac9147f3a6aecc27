/*
 * Keeps process-wide metadata for entity classes, built by reflection: for each table name, its
 * column names and its primary key column names. All state lives in the companion object, so every
 * CrudManager shares it, and instance is a lazily created singleton. autoInitEntity registers a
 * class eagerly and first requires @Entity. autoLazyInitOrThrowError registers on demand: it
 * checks the registered set without a lock and builds metadata under a class-level lock only when
 * the class is missing. In both paths the column pass runs before the primary key pass, and the
 * class joins metadataClassSet only afterwards.
 */
package com.zaltazo.db233.crud

import com.zaltazo.db233.crud.utils.EntityUtils
import com.zaltazo.db233.exception.Db233Exception
import com.zaltazo.db233.utils.CollectionUtilsForDb233
import com.zaltazo.db233.utils.FieldUtilsForDb233
import com.zaltazo.db233.utils.StringUtilsForDb233

import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CrudManager {

    companion object {

        /**
         * Created on first access; Kotlin's default lazy mode is synchronized, so only one
         * instance is built.
         */
        val instance: CrudManager by lazy { CrudManager() }

        private val LOGGER: Logger = LoggerFactory.getLogger(CrudManager::class.java)

        /**
         * tableName : primaryKeyColNameList
         */
        private val TableNamePkColNameListMap: ConcurrentHashMap<String, List<String>> = ConcurrentHashMap()

        /**
         * table name to column name list
         */
        private val TableNameToColNameMap: ConcurrentHashMap<String, List<String>> = ConcurrentHashMap()

        /**
         * tableName : { primaryKey : { cloName : value } }
         */
        private val tableToPkToColValueMap: ConcurrentHashMap<String, Map<Any, Map<String, Any>>> = ConcurrentHashMap()

        /**
         * 已遍历过的元数据集合
         */
        private val metadataClassSet: CopyOnWriteArraySet<Class<*>> = CopyOnWriteArraySet()
    }

    fun autoInitEntity(clazz: Class<*>): CrudManager {
        // 注解验证
        checkEntityAnnotation(clazz)

        // 获取实体 class 信息
        val entityClassList: List<Class<*>> = mutableListOf(clazz)
            .filter {
                !metadataClassSet.contains(it)
            }
        // registered once its metadata is built, as configClassLazy does
        initEntityClassMetadata(entityClassList)
        metadataClassSet.addAll(entityClassList)

        return this
    }

    private fun checkEntityAnnotation(clazz: Class<*>) {
        val entityAnnotation: Entity? = clazz.getAnnotation(Entity::class.java)
        if (entityAnnotation == null) {
            throw Db233Exception("class 不存在 @Entity. class path = ${clazz.getName()}")
        }
    }

    /**
     * Order matters: the column pass stores an empty primary key list for each table, and the
     * primary key pass that follows replaces it with the real names.
     */
    private fun initEntityClassMetadata(entityClassList: List<Class<*>>) {
        // Table -> cloName
        initTableColumnMetadataByClass(entityClassList)
        // Table -> PrimaryKey
        initTablePrimaryKeyMetadataByClass(entityClassList)
    }

    /**
     * 单例且懒加载 (double check)
     */
    fun autoLazyInitOrThrowError(obj: Any) {
        // Only entity instances are accepted. A Class throws here, because registration uses
        // obj.javaClass, which for a Class would be java.lang.Class itself.
        if (obj is Class<*>) {
            throw Db233Exception(StringUtilsForDb233.format("your obj type is error. check why is class? obj = {}", obj))
        }

        // Unlocked fast path: once the class is in the set, no lock is taken.
        val isContains = isContainsEntity(obj)
        if (isContains) {
            // 秒回
            return
        }

        // 懒加载配置
        configClassLazy(obj)
    }

    private fun configClassLazy(obj: Any) {
        // Locking on the CrudManager class and checking again makes two threads that both missed
        // the fast path build the metadata once; the second finds the class already added.
        synchronized(CrudManager::class.java) {
            val isContains = isContainsEntity(obj)
            if (isContains) {
                return
            }

            initEntityClassMetadata(mutableListOf(obj.javaClass))
            metadataClassSet.add(obj.javaClass)
        }
    }

    fun isNotContainsEntity(obj: Any): Boolean {
        return !isContainsEntity(obj)
    }

    /**
     * obj 已经注册过
     */
    fun isContainsEntity(obj: Any): Boolean {
        // Accepts either a Class or an instance. For an instance its runtime class is looked up,
        // so a subclass instance does not match a registered superclass.
        return if (obj is Class<*>) {
            metadataClassSet.contains(obj)
        } else {
            metadataClassSet.contains(obj.javaClass)
        }
    }

    private fun initTableColumnMetadataByClass(entityClassList: List<Class<*>>) {
        for (clazz in entityClassList) {
            // 1. table schema
            val tableAnnotation: Table? = clazz.getAnnotation(Table::class.java)
            // Without @Table or its name, the simple class name is the table name, e.g. UserEntity
            // -> "UserEntity".
            val tableName = tableAnnotation?.name?.ifBlank { null }
                ?: // 使用类名来自动对应表名
                clazz.simpleName

            // 2. columns schema
            // 2.1 fields
            val fields: List<Field> = FieldUtilsForDb233.getAllDeclaredFields(clazz)

            // pkList is never filled here; it only gives the table an empty primary key entry
            // until the primary key pass runs.
            val pkList: MutableList<String> = mutableListOf()
            val colList: MutableList<String> = mutableListOf()

            // 2.2 columns
            for (field: Field in fields) {
                val pkColAnno: Id? = field.getAnnotation(Id::class.java)
                // A primary key field adds the column names EntityUtils returns for it, possibly
                // several per field, and is then not treated as a @Column or plain field.
                if (pkColAnno != null) {
                    val pkColNameList: List<String> = EntityUtils.getPrimaryKeyFieldColNameList(field)

                    for (colName in pkColNameList) {
                        colList.add(colName)
                    }

                    continue
                }

                val columnAnnotation: Column? = field.getAnnotation(Column::class.java)
                // e.g. @Column(name = "user_name") on userName adds "user_name".
                if (columnAnnotation != null) {
                    val colName: String = columnAnnotation.name
                    colList.add(colName)
                    continue
                }

                // set default
                val name: String = field.name
                colList.add(name)
            }

            TableNamePkColNameListMap[tableName] = pkList
            // Each call replaces the table's lists instead of merging them, so two classes mapped
            // to the same table name keep only the later class's columns.
            TableNameToColNameMap[tableName] = colList
        }
    }

    private fun initTablePrimaryKeyMetadataByClass(entityClassList: List<Class<*>>) {
        for (clazz in entityClassList) {
            // 1. table schema
            val tableAnnotation: Table? = clazz.getAnnotation(Table::class.java)
            val tableName = tableAnnotation?.name?.ifBlank { null }
                ?: // 使用类名来自动对应表名
                clazz.simpleName

            // 2. columns schema
            // 2.1 fields
            val fields: List<Field> = FieldUtilsForDb233.getAllDeclaredFields(clazz)
            // 2.2 columns
            for (field: Field in fields) {
                // primary key
                val pkColAnno: Id? = field.getAnnotation(Id::class.java)
                if (pkColAnno == null) {
                    // is not key
                    continue
                }

                field.isAccessible = true
                val pkColNameList: List<String> = EntityUtils.getPrimaryKeyFieldColNameList(field)
                // A key field that yields no column names leaves the table's existing entry
                // unchanged.
                if (CollectionUtilsForDb233.isEmpty(pkColNameList)) {

                    continue
                }

                // This is written once per @Id field, so with several @Id fields the list from the
                // last non-empty one, in getAllDeclaredFields order, remains.
                TableNamePkColNameListMap[tableName] = pkColNameList
            }
        }
    }

    fun getTableToPkColListMap(): Map<String, List<String>> {
        // The shared map itself is returned, typed as Map, so later registrations show up in a map
        // obtained earlier.
        return TableNamePkColNameListMap
    }

    fun getTableToPkToColValueMap(): Map<String, Map<Any, Map<String, Any>>> {
        return tableToPkToColValueMap
    }

}
