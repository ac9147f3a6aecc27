/*
 * True only when every argument is null, or when no argument is given.
 */
package com.zaltazo.db233.utils

import org.apache.commons.lang3.ObjectUtils

object ObjectUtilsForDb233 {

    @JvmStatic
    fun isAllNull(vararg values: Any?): Boolean = ObjectUtils.allNull(*values)
}
