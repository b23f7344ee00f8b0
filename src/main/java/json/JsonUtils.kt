package json

import com.google.gson.Gson

/**
 * Serializes any value to JSON with one shared Gson instance.
 */
object JsonUtils {
    val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)
}
