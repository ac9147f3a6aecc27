// Stand-in for the JSON library com.zaltazo.json, which can't be had here. It holds only the call
// this project makes and hands on to Gson, the package JsonUtilsForDb233 writes with; like it, it
// reads a LocalDateTime from its ISO text.
package com.zaltazo.json

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.time.LocalDateTime

object Json233 {

    private val gson = GsonBuilder()
        .registerTypeAdapter(LocalDateTime::class.java, JsonDeserializer { json, _, _ -> LocalDateTime.parse(json.asString) })
        .create()

    @JvmStatic
    fun <T> deserialize(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
