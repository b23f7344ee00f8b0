/*
 * Posts JSON to the backend and turns the reply into an ApiResult. A call succeeds only when the
 * reply's code field is "ok", and any exception on the way becomes a network_exception failure.
 */
package net

import alravio.free.vpn.proxy.ITop
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.itop.vpn.R
import json.JsonUtils
import java.net.HttpURLConnection
import java.net.URL

class ApiResult<T>(val success: Boolean, val data: T?, val errorType: String = "", val message: String = "") {
    companion object {
        /**
         * With no message given, the error type is also the message, so fail(code) puts the same
         * code in both fields.
         */
        fun <T> fail(errorType: String, message: String = errorType) = ApiResult<T>(false, null, errorType, message)
    }
}

/** The backend client: JSON posted to the base URL that the api_base_url setting names. */
object Api {
    /**
     * Blocks the calling thread for the round trip, waiting up to 5 s to connect and 10 s to read.
     * Callers therefore run it off the main thread, as AppConfig.refresh does on Dispatchers.IO.
     */
    fun <T> post(path: String, body: Map<String, Any?>, type: Class<T>): ApiResult<T> {
        val json: JsonObject = try {
            val url = URL(ITop.context.getString(R.string.api_base_url) + path)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JsonUtils.toJson(body).toByteArray()) }
            connection.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
        } catch (e: Exception) {
            return ApiResult.fail("network_exception", e.toString())
        }
        // A reply with no code field counts as the failure "unknown".
        val code = json.get("code")?.asString ?: "unknown"
        if (code != "ok") return ApiResult.fail(code)
        return ApiResult(true, JsonUtils.gson.fromJson(json.get("data"), type))
    }
}
