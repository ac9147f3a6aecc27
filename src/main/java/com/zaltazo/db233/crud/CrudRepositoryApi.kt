/*
 * Declares the repository contract over AbstractEntity objects. Implementations supply the bound
 * DataSource and Db plus single-entity save, delete-by-id and select, while the list overloads and
 * delete-by-entity are default methods built on those.
 */
package com.zaltazo.db233.crud

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.db.Db

import java.io.Serializable

import javax.sql.DataSource

interface CrudRepositoryApi {

    fun getBindingDataSource(): DataSource

    fun getDb(): Db;

    /**
     * 保存
     */
    fun save(entity: AbstractEntity<*>): Boolean

    /**
     * Saves one by one in list order and discards each entity's Boolean result.
     */
    fun save(entityList: List<AbstractEntity<*>>) {
        for (entity in entityList) {
            save(entity)
        }
    }

    /**
     * 立即保存
     */
    fun saveNow(entity: AbstractEntity<*>): Boolean

    fun saveNow(entityList: List<AbstractEntity<*>>) {
        for (entity in entityList) {
            saveNow(entity)
        }
    }

    fun <T : AbstractEntity<PK>, PK> deleteById(clazz: Class<T>, pkObj: PK): Boolean

    fun <PK : Serializable> delete(entity: AbstractEntity<PK>): Boolean where PK : Comparable<PK> {
        // Deletion goes through deleteById with the entity's runtime class and its primary key.
        val pkObj: PK = entity.getPrimaryKey()
        return this.deleteById(entity.javaClass, pkObj)
    }

    /**
     * Returns how many deletes reported true, e.g. 3 entities with one failure give 2.
     */
    fun <PK : Serializable> delete(entityList: List<AbstractEntity<PK>>): Int where PK : Comparable<PK> {
        var count = 0
        for (entity in entityList) {
            val okFlag = delete(entity)
            if (okFlag) {
                count += 1
            }
        }
        return count
    }

    fun <T : AbstractEntity<PK>, PK> selectOne(clazz: Class<T>, pkObj: PK): T?

    fun <T : AbstractEntity<PK>, PK> selectOneNow(clazz: Class<T>, pkObj: PK): T?

    fun <T : AbstractEntity<PK>, PK> selectAll(clazz: Class<T>): List<T>
}
