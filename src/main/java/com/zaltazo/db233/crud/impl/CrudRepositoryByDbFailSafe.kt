/*
 * Wraps a CrudRepositoryBySync so that single-entity save, saveNow and delete calls failing with
 * an SQLException are remembered and retried on a later start. Failed entities wait in two
 * in-memory queues, keyed by runtime class and then primary key. A shutdown hook writes both
 * queues to JSON files, and the constructor replays those files through this same wrapper before
 * it registers the hook. Because replay goes through saveNow and delete, an entry that fails again
 * is queued again and written back out at shutdown. Every other call is passed straight to the
 * wrapped repository.
 */
package com.zaltazo.db233.crud.impl

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.crud.CrudRepositoryApi
import com.zaltazo.db233.crud.impl.dto.DbOperationLog
import com.zaltazo.db233.db.Db
import com.zaltazo.db233.utils.JsonUtilsForDb233
import com.zaltazo.json.Json233
import java.io.File
import java.io.Serializable
import java.sql.SQLException
import java.util.concurrent.ConcurrentHashMap
import javax.sql.DataSource
import kotlin.streams.toList
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.commons.collections4.MapUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Both default paths are relative, so they resolve against the process working directory.
 */
class CrudRepositoryByDbFailSafe(
    private val wrappedRepository: CrudRepositoryBySync,
    private val saveLogFilePath: String = "db233.save.json",
    private val deleteLogFilePath: String = "db233.delete.json",
) : CrudRepositoryApi {

    companion object {
        @JvmStatic
        private val LOGGER: Logger = LoggerFactory.getLogger(CrudRepositoryByDbFailSafe::class.java)
    }

    /**
     * Selects which queue logOperationError puts an entity into. The log files store the plain
     * strings "SAVE" and "DELETE" rather than these constants.
     */
    enum class DbOperation {
        SAVE,
        DELETE
    }

    /**
     * 要储存的数据
     */
    private val toSaveDataMap: MutableMap<Class<*>, MutableMap<Any, Any>> = ConcurrentHashMap()

    /**
     * 要删除的数据
     */
    private val toDeleteDataMap: MutableMap<Class<*>,  MutableMap<Any, Any>> = ConcurrentHashMap()

    /**
     * This block must stay below the two queue properties. Kotlin runs initializers in declaration
     * order, and a replayed entry that fails again writes into those maps.
     */
    init {
        readAndReplayLogs()
        addShutdownHookToSaveFiles()
    }

    private fun addShutdownHookToSaveFiles() {
        // The hook thread reads the queues at JVM exit, so failures recorded before then are kept.
        // A forced kill skips the hook and loses them.
        Runtime.getRuntime().addShutdownHook(Thread {
            saveOperationLogsToFile()
        })
    }


    /**
     * Only this save, saveNow and the single-entity delete record failures. The exception is
     * always rethrown, so callers still see the error.
     */
    override fun save(entity: AbstractEntity<*>): Boolean {
        try {
            return wrappedRepository.save(entity)
        } catch (e: Exception) {
            logOperationError(DbOperation.SAVE, entity, e)
            throw e;
        }
    }

    override fun <PK : Comparable<PK>> delete(entity: AbstractEntity<PK>): Boolean
            where PK : Serializable {
        try {
            return wrappedRepository.delete(entity)
        } catch (e: Exception) {
            logOperationError(DbOperation.DELETE, entity, e)
            throw e;
        }
    }

    override fun saveNow(entity: AbstractEntity<*>): Boolean {
        try {
            return wrappedRepository.saveNow(entity)
        } catch (e: Exception) {
            logOperationError(DbOperation.SAVE, entity, e)
            throw e;
        }
    }

    /**
     * The catch only rethrows. Reads are never queued.
     */
    override fun <T : AbstractEntity<PK>, PK> selectOneNow(clazz: Class<T>, pkObj: PK): T? {
        try {
            return wrappedRepository.selectOneNow(clazz, pkObj)
        } catch (e: Exception) {
            throw e;
        }
    }

    /**
     * The list forms, deleteById and the selects pass errors straight through without queueing
     * anything.
     */
    override fun <PK : Comparable<PK>> delete(entityList: List<AbstractEntity<PK>>): Int
            where PK : Serializable {
        return wrappedRepository.delete(entityList)
    }

    override fun <T : AbstractEntity<PK>, PK> deleteById(clazz: Class<T>, pkObj: PK): Boolean {
        return wrappedRepository.deleteById(clazz, pkObj)
    }

    override fun getBindingDataSource(): DataSource {
        return wrappedRepository.getBindingDataSource()
    }

    override fun getDb(): Db {
        return wrappedRepository.db;
    }

    override fun save(entityList: List<AbstractEntity<*>>) {
        wrappedRepository.save(entityList)
    }

    override fun saveNow(entityList: List<AbstractEntity<*>>) {
        wrappedRepository.saveNow(entityList)
    }

    override fun <T : AbstractEntity<PK>, PK> selectAll(clazz: Class<T>): List<T> {
        return wrappedRepository.selectAll(clazz)
    }

    override fun <T : AbstractEntity<PK>, PK> selectOne(clazz: Class<T>, pkObj: PK): T? {
        return wrappedRepository.selectOne(clazz, pkObj)
    }

    /**
     * Only the latest failure for each class and key survives. A SAVE removes any pending DELETE
     * for the same key, and a DELETE removes any pending SAVE.
     */
    private fun logOperationError(operation: DbOperation, entity: AbstractEntity<*>, exception: Exception) {
        // Other exception types, such as runtime errors from mapping, are not retried.
        if (exception !is SQLException) {
            return
        }

        val dataClass = entity.javaClass;
        val primaryKey = entity.primaryKey

        // Example: a failing save of key 7 puts 7 in the save queue. A later failing delete of key
        // 7 moves it, so only a DELETE entry for 7 is written at shutdown.
        if (operation == DbOperation.DELETE) {
            toSaveDataMap.computeIfAbsent ( dataClass) { ConcurrentHashMap() }.remove(primaryKey)
            toDeleteDataMap.computeIfAbsent(dataClass) { ConcurrentHashMap() }[primaryKey] = entity
            return
        }
        if (operation == DbOperation.SAVE) {
            toSaveDataMap.computeIfAbsent(dataClass) { ConcurrentHashMap() }[primaryKey] = entity
            toDeleteDataMap.computeIfAbsent(dataClass) { ConcurrentHashMap() }.remove(primaryKey)
            return;
        }
    }

    private fun saveOperationLogsToFile() {
        val json = Json {
            prettyPrint = true
        }
        // When both queues are empty, neither file is written. The files then remain as replay
        // left them: deleted if fully read, untouched otherwise.
        if (MapUtils.isEmpty(toSaveDataMap) && MapUtils.isEmpty(toDeleteDataMap)) {
            LOGGER.info("db 没有任何操作失败的数据. 恭喜!")
            return
        }

        // 存储操作失败的 action
        val toSaveList = toSaveDataMap.values.stream().flatMap {
            it.values.stream()
        }
            .map {
                // The name comes from the entity's runtime class, which is what Class.forName
                // loads on replay.
                DbOperationLog(
                    operation = "SAVE",
                    className = it.javaClass.name,
                    entityJson = JsonUtilsForDb233.toJsonString(it)
                )
            }
            .toList()

        val toDeleteList = toDeleteDataMap.values.stream().flatMap {
            it.values.stream()
        }
        .map {
            DbOperationLog(
                operation = "DELETE",
                className = it.javaClass.name,
                entityJson = JsonUtilsForDb233.toJsonString(it)
            )
        }
        .toList()

        val saveLog = File(saveLogFilePath)
        val deleteLog = File(deleteLogFilePath)

        try {
            // save
            val logsJson = json.encodeToString(
                toSaveList
            )
            // Each run overwrites the file. An empty queue writes an empty JSON array rather than
            // leaving old content.
            saveLog.writeText(logsJson)

            // delete
            val delJson = json.encodeToString(
                toDeleteList
            )
            // If writing the save file throws, this write is skipped. The error is only printed,
            // because shutdown cannot rethrow usefully.
            deleteLog.writeText(delJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each file is replayed by calling the public methods of this instance, so a repeated
     * SQLException re-enters the queues through logOperationError.
     */
    private fun readAndReplayLogs() {
        val json = Json {
            prettyPrint = true
        }

        // 读取并重放 save 操作日志
        val saveLogFile = File(saveLogFilePath)
        val deleteLogFile = File(deleteLogFilePath)
        // Saves replay before deletes. In each file, an unknown class name ends the rest of that
        // file. A body that fails to deserialize skips only that entry. An entry that fails again
        // is queued again by saveNow or delete, and the entries after it still replay. A file read
        // to its end is deleted, so what replayed is not replayed again; the queue is written back
        // at shutdown.
        if (saveLogFile.exists()) {
            try {
                val saveLogsJson = saveLogFile.readText()
                // A file that is not a valid JSON list fails here as a whole. The outer catch
                // leaves it on disk, so it is read again on the next start.
                val saveLogs = json.decodeFromString<List<DbOperationLog>>(saveLogsJson)
                for (log in saveLogs) {
                    // reflect create instance
                    val clazz = Class.forName(log.className);
                    val entity: Any?;
                    try {
                        entity = Json233.deserialize(log.entityJson, clazz)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    // A class that deserializes to something other than an entity is dropped
                    // silently. Since the file is still deleted at the end, that entry is gone.
                    if (entity !is AbstractEntity<*>) {
                        continue
                    }

                    try {
                        saveNow(entity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // This line is reached only when the loop finishes. An unknown class name jumps to
                // the outer catch, so the file is kept and replayed again, including entries that
                // already succeeded.
                saveLogFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 读取并重放 delete 操作日志
        if (deleteLogFile.exists()) {
            try {
                val deleteLogsJson = deleteLogFile.readText()
                val deleteLogs = json.decodeFromString<List<DbOperationLog>>(deleteLogsJson)
                for (log in deleteLogs) {
                    // reflect create instance
                    val clazz = Class.forName(log.className);
                    val entity: Any?;
                    try {
                        entity = Json233.deserialize(log.entityJson, clazz)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    if (entity !is AbstractEntity<*>) {
                        continue
                    }

                    // The key's type is not known here: the cast names one that meets delete's
                    // bounds, and the key is only handed on.
                    try {
                        @Suppress("UNCHECKED_CAST")
                        delete(entity as AbstractEntity<String>)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // As with the save file, the deletion is skipped whenever an exception escapes the
                // loop.
                deleteLogFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
