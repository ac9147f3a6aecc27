package com.zaltazo.db233.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.time.LocalDateTime

object JsonUtilsForDb233 {

    /**
     * Gson can't reflect into java.time, so a LocalDateTime is written and read as its ISO text.
     */
    internal val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LocalDateTime::class.java, JsonSerializer<LocalDateTime> { value, _, _ -> JsonPrimitive(value.toString()) })
        .registerTypeAdapter(LocalDateTime::class.java, JsonDeserializer { json, _, _ -> LocalDateTime.parse(json.asString) })
        .create()

    @JvmStatic
    fun toJsonString(obj: Any?): String = gson.toJson(obj)
}
