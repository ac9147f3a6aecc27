package com.zaltazo.db233.autodb.annotation

/**
 * The field gets no table column.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoColumn
