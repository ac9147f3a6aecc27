package com.zaltazo.db233.utils

import com.zaltazo.db233.crud.utils.EntityUtils
import java.lang.reflect.Field
import javax.persistence.Id

object SqlColumnUtil {

    /**
     * Column name to field, for the fields that EntityUtils maps: each @Id or @Column field under
     * its column name, or its field name when that is blank.
     */
    @JvmStatic
    fun getColumnName2FieldMap(clazz: Class<*>): Map<String, Field> {
        val columnNameToFieldMap = linkedMapOf<String, Field>()
        for (field in FieldUtilsForDb233.getAllDeclaredFields(clazz)) {
            if (EntityUtils.isNotNeedToHandleField(field)) {
                continue
            }
            val columnName = if (field.isAnnotationPresent(Id::class.java)) {
                EntityUtils.getPrimaryKeyFieldSingleName(field)
            } else {
                EntityUtils.getFieldColumnName(field)
            }
            columnNameToFieldMap[columnName] = field
        }
        return columnNameToFieldMap
    }
}
