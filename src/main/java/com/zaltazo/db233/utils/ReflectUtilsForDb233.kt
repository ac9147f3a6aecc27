package com.zaltazo.db233.utils

import java.lang.reflect.Field
import org.apache.commons.lang3.reflect.FieldUtils

object ReflectUtilsForDb233 {

    /**
     * Reads the field even when it is private.
     */
    @JvmStatic
    fun getFieldValue(obj: Any, field: Field?): Any? = FieldUtils.readField(field, obj, true)
}
