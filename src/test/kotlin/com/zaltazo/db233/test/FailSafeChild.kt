package com.zaltazo.db233.test

import com.zaltazo.db233.crud.impl.CrudRepositoryByAsyncMergeFlush
import com.zaltazo.db233.crud.impl.CrudRepositoryByDbFailSafe
import com.zaltazo.db233.crud.impl.CrudRepositoryBySync
import java.sql.SQLException
import java.util.concurrent.TimeUnit

/**
 * Run by RepositoryTest in a child JVM: url, save log path, delete log path, then operations such
 * as save:30 or delete:32 on Player rows, each with PLAYER_SINCE. Failed operations stay queued
 * until the JVM shuts down. merge:25 saves into the window of a merge repository that flushes
 * hourly.
 */
fun main(args: Array<String>) {
    val repository = CrudRepositoryByDbFailSafe(CrudRepositoryBySync(TestDb.dataSource(args[0])), args[1], args[2])
    val mergeRepository by lazy { CrudRepositoryByAsyncMergeFlush(TestDb.dataSource(args[0]), 1, TimeUnit.HOURS) }
    for (operation in args.drop(3)) {
        val id = operation.substringAfter(':').toLong()
        val player = Player(id, "p$id").apply { since = PLAYER_SINCE }
        try {
            when (operation.substringBefore(':')) {
                "save" -> repository.save(player)
                "merge" -> mergeRepository.save(player)
                else -> repository.delete(player)
            }
        } catch (e: SQLException) {
            println("failed: $operation")
        }
    }
}
