/*
 * Wraps a CrudRepositoryBySync with an in-memory, time-limited cache of entities keyed by class
 * and primary key. Successful saves and single-row loads put entities in the cache with an expiry
 * of now plus cacheDuration, and deletes take them out. Only selectOne reads the cache; every
 * other read, and all writes, go straight to the delegate. The map is a ConcurrentHashMap shared
 * by all these methods.
 */
package com.zaltazo.db233.crud.impl

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.db.Db
import java.io.Serializable
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import javax.sql.DataSource

class CrudRepositoryByTimeCache(
    private val delegate: CrudRepositoryBySync,
    private val cacheDuration: Duration = Duration.ofMinutes(10)
) : CrudRepositoryApi {

    /**
     * Entries that have expired stay in the map until a later save or load overwrites them or a
     * delete removes them.
     */
    private val cache = ConcurrentHashMap<Pair<Class<*>, Any?>, CachedEntity>()

    private data class CachedEntity(
        val entity: AbstractEntity<*>,
        val expirationTime: LocalDateTime
    )

    override fun save(entity: AbstractEntity<*>): Boolean {
        val success = delegate.save(entity)
        if (success) {
            // A failed save leaves any older cached copy in place.
            addToCache(entity)
        }
        return success
    }

    /**
     * The list overloads cache each entity, as the single saves do.
     */
    override fun save(entityList: List<AbstractEntity<*>>) {
        delegate.save(entityList)
        entityList.forEach { addToCache(it) }
    }

    override fun saveNow(entity: AbstractEntity<*>): Boolean {
        val success = delegate.saveNow(entity)
        if (success) {
            addToCache(entity)
        }
        return success
    }

    override fun saveNow(entityList: List<AbstractEntity<*>>) {
        delegate.saveNow(entityList)
        entityList.forEach { addToCache(it) }
    }

    override fun <T : AbstractEntity<PK>,
            PK> selectOne(clazz: Class<T>, pkObj: PK): T? {
        val key = clazz to pkObj
        val cachedEntity = cache[key]
        // A hit needs an entry that has not expired. With the default ten minutes, an entry stored
        // at time t is served only until just before t plus ten minutes.
        if (cachedEntity != null && isCacheValid(cachedEntity)) {
            @Suppress("UNCHECKED_CAST")
            return cachedEntity.entity as T
        }

        val result = delegate.selectOne(clazz, pkObj)
        // A null result is not cached, so a missing row reaches the delegate on every call.
        result?.let { addToCache(it) }
        return result
    }

    /**
     * Bypasses the cache and does not refresh it.
     */
    override fun <T : AbstractEntity<PK>,
            PK> selectOneNow(clazz: Class<T>, pkObj: PK): T? =
        delegate.selectOneNow(clazz, pkObj)

    override fun <T : AbstractEntity<PK>
            , PK> selectAll(clazz: Class<T>): List<T> =
        delegate.selectAll(clazz)

    override fun <PK> delete(entity: AbstractEntity<PK>): Boolean where PK : Comparable<PK>, PK : java.io.Serializable {
        val success = delegate.delete(entity)
        // The entry is removed even when the delete reports failure.
        removeFromCache(entity::class.java, entity.primaryKey)
        return success
    }


    override fun <PK> delete(entityList: List<AbstractEntity<PK>>): Int where PK : Comparable<PK>, PK : Serializable {
        val count = delegate.delete(entityList)
        entityList.forEach { removeFromCache(it::class.java, it.primaryKey) }
        return count
    }

    override fun <T : AbstractEntity<PK>,
            PK> deleteById(clazz: Class<T>, pkObj: PK): Boolean {
        val success = delegate.deleteById(clazz, pkObj)
        removeFromCache(clazz, pkObj)
        return success
    }

    override fun getBindingDataSource(): DataSource =
        delegate.getBindingDataSource()

    override fun getDb(): Db =
        delegate.getDb()

    private fun addToCache(entity: AbstractEntity<*>) {
        // The key uses the entity's runtime class, so selectOne hits only when its clazz is that
        // exact class.
        val key = entity::class.java to entity.primaryKey
        val expirationTime = LocalDateTime.now().plus(cacheDuration)
        cache[key] = CachedEntity(entity, expirationTime)
    }

    private fun removeFromCache(clazz: Class<*>, primaryKey: Any?) {
        val key = clazz to primaryKey
        cache.remove(key)
    }

    private fun isCacheValid(cachedEntity: CachedEntity): Boolean {
        // The check is strict, so an entry is already stale at exactly its expiration time.
        return LocalDateTime.now().isBefore(cachedEntity.expirationTime)
    }
}
