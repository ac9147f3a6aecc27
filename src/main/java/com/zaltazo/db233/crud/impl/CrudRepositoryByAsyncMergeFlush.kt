/*
 * Buffers entity saves in memory and writes them to the database later, in merged form, through a
 * synchronous repository. Each save keeps a deep clone in a window keyed by class and primary key,
 * so repeated saves of one key collapse into one pending write. Key lookups check the window
 * before the database. A single-thread timer runs flushWindow every mergeTime. It writes each
 * entry whose age reaches that interval and then drops it. A shutdown hook writes all remaining
 * entries. Deletes, selectAll, saveNow and selectOneNow also go to the synchronous repository.
 */
package com.zaltazo.db233.crud.impl

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.db.Db
import com.zaltazo.db233.utils.CloneUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.sql.DataSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * auto merge operation flush to Database
 */
class CrudRepositoryByAsyncMergeFlush(
    private val ds: DataSource,
    private val mergeTime: Long = 1,
    private val mergeTimeUnit: TimeUnit = TimeUnit.MINUTES,
) : CrudRepositoryApi {

    companion object {
        @JvmStatic
        private val LOGGER: Logger = LoggerFactory.getLogger(CrudRepositoryByAsyncMergeFlush::class.java)
    }

    /**
     * Every database read and write goes through this delegate, and getDb exposes its Db. It is
     * assigned in init before the timer is scheduled.
     */
    private val crudRepositoryApi: CrudRepositoryBySync
    override fun getBindingDataSource(): DataSource = ds

    override fun getDb(): Db = crudRepositoryApi.db

    // 使用 ConcurrentHashMap 确保高并发下的安全
    private val window = ConcurrentHashMap<Class<*>, ConcurrentHashMap<Any, WindowEntry>>()

    // a daemon thread, so the timer does not keep the JVM alive; the shutdown hook flushes the rest
    private val executorService: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1) { Thread(it).apply { isDaemon = true } }

    init {
        crudRepositoryApi = CrudRepositoryBySync(dataSource = ds)

        // The first tick comes one full interval after construction, then repeats at a fixed rate.
        // With the defaults that is every 60000 ms.
        executorService.scheduleAtFixedRate(
            ::flushWindow,
            mergeTime,
            mergeTime,
            mergeTimeUnit
        )
        // Shutting the scheduler down first stops new periodic ticks from starting. flushAll then
        // writes every entry whatever its age.
        Runtime.getRuntime().addShutdownHook(Thread {
            executorService.shutdown()
            flushWindow(flushAll = true)
        })
    }

    /**
     * 保存实体到“买入窗口”
     * 这种方式保证了窗口内对象引用的唯一性，实现了真正的合并
     */
    override fun save(entity: AbstractEntity<*>): Boolean {
        val key = entity.primaryKey
        val currentTime = System.currentTimeMillis()

        val dataClass = entity::class.java

        val map = window.computeIfAbsent(dataClass) { ConcurrentHashMap() }

        // compute is atomic per key, so two concurrent saves of one key cannot both create an
        // entry. A new key gets a WindowEntry whose flush clock starts now.
        map.compute(key as Any) { _, existingEntry ->
            if (existingEntry == null) {
                // A deep clone is kept, so later changes to the caller's object do not alter the
                // pending write until save is called again.
                val cloneEntity = CloneUtils.cloneDeep(target = entity)
                WindowEntry(cloneEntity, currentTime)
            } else {
                // the latest save's state is the one the flush writes
                existingEntry.entity = CloneUtils.cloneDeep(target = entity)
                // Only the operate time moves. lastFlushDbTimeMs keeps its creation value, so
                // repeated saves never postpone this key's flush.
                existingEntry.updateOperationTime(currentTime)
                existingEntry
            }
        }
        return true
    }

    /**
     * flush + save
     */
    override fun saveNow(entity: AbstractEntity<*>): Boolean {
        // The entity is written at once and also left in the window, so a later flush writes it
        // again unless it is deleted first.
        this.save(entity)
        return crudRepositoryApi.saveNow(entity)
    }

    /**
     * 删除实体
     * 1. 先看缓存如果有先清理缓存
     * 2. 然后 去db删除
     */
    override fun <T : AbstractEntity<PK>, PK> deleteById(
        clazz: Class<T>,
        pkObj: PK
    ): Boolean {
        // The pending entry is dropped before the database delete, so a later flush does not write
        // the row back. A class with no map is skipped.
        val map: ConcurrentHashMap<Any, WindowEntry>? = window[clazz]
        map?.remove(pkObj as Any)
        return crudRepositoryApi.deleteById(clazz, pkObj)
    }

    /**
     * 尝试先在window中拿
     * 拿不到再去db拿
     */
    override fun <T : AbstractEntity<PK>, PK> selectOne(
        clazz: Class<T>,
        pkObj: PK
    ): T? {
        // A null key throws here, before any lookup.
        pkObj!!
        val map = window[clazz]
        val entry: WindowEntry? = map?.get(pkObj)
        // A hit returns the stored clone itself, so it shows the latest save even before that save
        // reaches the database.
        if (entry != null) {
            //  cache HIT
            return entry.entity as T
        }

        // CACHE MISS
        val entity: T? = crudRepositoryApi.selectOne(clazz, pkObj)
        // A row loaded from the database is put into the window, which also queues it for a write
        // at a later flush.
        if (entity != null) {
            this.save(entity)
        }
        return entity
    }

    /**
     * 尝试直接db查询
     */
    override fun <T : AbstractEntity<PK>, PK> selectOneNow(
        clazz: Class<T>,
        pkObj: PK
    ): T? {
        return crudRepositoryApi.selectOneNow(clazz, pkObj)
    }

    /**
     * Reads straight from the database, so unflushed window entries are not reflected.
     */
    override fun <T : AbstractEntity<PK>, PK> selectAll(
        clazz: Class<T>
    ): List<T> {
        return crudRepositoryApi.selectAll(clazz)
    }


    /**
     * 窗口刷新逻辑：将缓存中的数据同步到数据库并清理缓存. An entry whose save throws stays for the
     * next flush, and the timer goes on.
     */
    private fun flushWindow(flushAll: Boolean = false) {
        // One timestamp is taken per pass, so every entry is aged against the same moment.
        val currentTime = System.currentTimeMillis()

        window.forEach { (_, entryMap) ->

            entryMap.forEach { (pk, entry) ->
                val delta: Long = currentTime - entry.lastFlushDbTimeMs

                // With the default of 1 minute the threshold is 60000 ms. An entry created at 1000
                // ms is 59000 ms old at the 60000 ms tick, so it waits for the 120000 ms tick.
                if (flushAll || delta >= this.mergeTimeUnit.toMillis(this.mergeTime)) {
                    // Merge FLUSH
                    try {
                        // The reference is captured before the write, so the removal below can
                        // tell whether a save replaced it meanwhile.
                        val flushedEntity = entry.entity
                        crudRepositoryApi.save(flushedEntity)
                        // an entry saved again during the flush stays for the next flush
                        entryMap.computeIfPresent(pk) { _, current -> if (current.entity === flushedEntity) null else current }
                    } catch (e: Exception) {
                        // The entry and its flush time are left unchanged, so the next tick
                        // retries it.
                        LOGGER.error("merge flush failed, kept for the next flush. entity = {}", entry.entity, e)
                    }
                }
            }

        }
    }

    /**
     * 缓存条目包装类
     */
    private data class WindowEntry(
        var entity: AbstractEntity<*>,
        var lastOperateTimeMs: Long, // 最后一次更新此实体的时间
        var lastFlushDbTimeMs: Long = System.currentTimeMillis()    // 最后更新db的时间
    ) {
        fun updateOperationTime(newTime: Long) {
            this.lastOperateTimeMs = newTime
        }
    }
}
