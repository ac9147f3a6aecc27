package com.zaltazo.db233.utils

import com.google.gson.Gson

object JsonUtilsForDb233 {

    private val gson = Gson()

    @JvmStatic
    fun toJsonString(obj: Any?): String = gson.toJson(obj)
}
