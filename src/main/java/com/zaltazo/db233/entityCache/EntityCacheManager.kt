/*
 * Caches, per entity class, the comma-joined list of its column names, through one process-wide
 * instance.
 */
package com.zaltazo.db233.entityCache

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-class values that are worked out once and kept.
 */
class EntityCacheManager {

    companion object {

        private val instance = EntityCacheManager()

        @JvmStatic
        fun getInstance(): EntityCacheManager = instance
    }

    /**
     * class : "col1,col2"
     */
    private val classToAllColumnNameCsvMap = ConcurrentHashMap<Class<*>, String>()

    fun getOrCreateAllColumnNameCsv(clazz: Class<*>, columnNameListSupplier: () -> List<String>): String {
        // computeIfAbsent runs the supplier at most once per class, even when threads race; a list
        // ["id", "name"] is stored as "id,name".
        return classToAllColumnNameCsvMap.computeIfAbsent(clazz) { columnNameListSupplier().joinToString(",") }
    }
}
