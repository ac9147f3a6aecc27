package com.zaltazo.db233.utils

import java.lang.reflect.Field
import org.apache.commons.lang3.reflect.FieldUtils

object FieldUtilsForDb233 {

    /**
     * The declared fields of the class, then those of each superclass.
     */
    @JvmStatic
    fun getAllDeclaredFields(clazz: Class<*>): List<Field> = FieldUtils.getAllFieldsList(clazz)
}
