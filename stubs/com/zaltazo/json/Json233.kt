// Stand-in for the JSON library com.zaltazo.json, which can't be had here. It holds only the call
// this project makes and hands on to Gson, the package JsonUtilsForDb233 writes with.
package com.zaltazo.json

import com.google.gson.Gson

object Json233 {

    private val gson = Gson()

    @JvmStatic
    fun <T> deserialize(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
