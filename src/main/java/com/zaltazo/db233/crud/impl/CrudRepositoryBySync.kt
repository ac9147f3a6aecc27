/*
 * Runs each repository operation directly against the database through a Db built on the given
 * DataSource. Key lookups and deletes build SQL from the table name and primary-key condition
 * given by EntityUtils. Loaded entities pass through afterLoadFromDb. The Now variants call their
 * plain counterparts, since nothing here is deferred.
 */
package com.zaltazo.db233.crud.impl

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.crud.CrudManager
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.crud.utils.EntityUtils
import com.zaltazo.db233.db.Db
import javax.sql.DataSource
import kotlin.streams.toList

class CrudRepositoryBySync(internal val dataSource: DataSource) : CrudRepositoryApi {

    /**
     * This Db is also what the merging repository returns from its getDb.
     */
    internal var db: Db = Db(dataSource = dataSource)
    override fun getBindingDataSource(): DataSource = dataSource

    override fun getDb(): Db = db

    override fun save(entity: AbstractEntity<*>): Boolean {
        // The entity writes itself, and its Boolean result is passed through unchanged.
        return entity.saveToDbInner(dataSource)
    }

    /**
     * 根据主键删除实体
     *
     * @param clazz  实体类对象
     * @param pkObj 主键
     * @return 删除成功返回true，否则返回false
     */
    override fun <T : AbstractEntity<PK>, PK> deleteById(clazz: Class<T>, pkObj: PK): Boolean {
        val (tableName, pkConditionSql) = EntityUtils.getTableNameAndPkConditionSql(clazz, pkObj)

        val deleteSql: String = """
            DELETE FROM $tableName WHERE $pkConditionSql
        """.trimIndent()

        val count: Int? = this.db.executeUpdate(deleteSql)
        // A null count and zero affected rows both report false, so deleting an absent key returns
        // false.
        return count != null && count > 0
    }

    /**
     * 根据主键查询实体
     *
     * @param clazz  实体类对象
     * @param pkObj 主键
     * @return 查询到的实体对象，如果不存在则返回null
     */
    override fun <T : AbstractEntity<PK>, PK> selectOne(clazz: Class<T>, pkObj: PK): T? {
        val columnNameCsv = EntityUtils.getAllColumnNameCsv(clazz)

        // 获取表名和拼接的pk条件语句
        val (tableName, pkConditionSql) = EntityUtils.getTableNameAndPkConditionSql(clazz, pkObj)

        val sql: String = """
            SELECT $columnNameCsv FROM $tableName WHERE $pkConditionSql
        """.trimIndent()

        val queryResult = this.db.executeQuerySingle(sql, clazz)
        // When no row matches, null is returned and the load hook does not run.
        queryResult ?: return null

        queryResult.afterLoadFromDb()
        return queryResult
    }

    override fun saveNow(entity: AbstractEntity<*>): Boolean {
        return save(entity)
    }

    /**
     * 尝试直接db查询
     */
    override fun <T : AbstractEntity<PK>, PK> selectOneNow(
        clazz: Class<T>,
        pkObj: PK
    ): T? {
        return selectOne(clazz, pkObj)
    }

    override fun <T : AbstractEntity<PK>, PK> selectAll(clazz: Class<T>): List<T> {
        // check crud manager entity
        if (CrudManager.instance.isNotContainsEntity(clazz)) {
            CrudManager.instance.autoInitEntity(clazz)
        }

        val tableName: String = EntityUtils.getTableName(clazz)

        // build sql
        val sql = """
            SELECT * FROM $tableName 
            """.trimIndent()

        // A null query result becomes an empty list rather than null.
        val totalList: MutableList<T> = this.db.executeQuery(sql, clazz)
            ?: return mutableListOf()

        // Each row gets afterLoadFromDb before the list is collected.
        return totalList.stream()
            .map {
                it.afterLoadFromDb()
                it
            }
            .toList()
    }
}
