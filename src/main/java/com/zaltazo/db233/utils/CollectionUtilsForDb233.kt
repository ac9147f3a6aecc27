/*
 * Null-safe emptiness check: a null collection also counts as empty.
 */
package com.zaltazo.db233.utils

import org.apache.commons.collections4.CollectionUtils

object CollectionUtilsForDb233 {

    @JvmStatic
    fun isEmpty(collection: Collection<*>?): Boolean = CollectionUtils.isEmpty(collection)
}
