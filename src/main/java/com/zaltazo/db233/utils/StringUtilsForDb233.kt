package com.zaltazo.db233.utils

import org.apache.commons.lang3.StringUtils
import org.slf4j.helpers.MessageFormatter

object StringUtilsForDb233 {

    @JvmStatic
    fun isBlank(str: CharSequence?): Boolean = StringUtils.isBlank(str)

    /**
     * Fills each {} with the next argument, in order.
     */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String = MessageFormatter.arrayFormat(template, args).message

    /**
     * True for null, blank, or text that is not a whole number.
     */
    @JvmStatic
    fun isNotNumber(str: String?): Boolean = str?.trim()?.toLongOrNull() == null
}
