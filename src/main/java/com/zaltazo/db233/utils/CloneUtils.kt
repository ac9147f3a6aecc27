package com.zaltazo.db233.utils

object CloneUtils {

    private val gson = JsonUtilsForDb233.gson

    /**
     * A deep copy: the object is written to JSON and read back as a new object of its class.
     */
    @JvmStatic
    fun <T : Any> cloneDeep(target: T): T = gson.fromJson(gson.toJson(target), target.javaClass)
}
