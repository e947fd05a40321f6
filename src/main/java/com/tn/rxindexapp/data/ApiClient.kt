/*
 * Makes one blocking HttpURLConnection request per call, moved onto the IO dispatcher so callers
 * may call from the main thread. An optional body is encoded with Gson, and the status and body
 * text come back in a Reply that decodes with the same Gson. Callers tell three cases apart: null
 * for no answer, an ok Reply, and a Reply with an error code.
 */
package com.tn.rxindexapp.data

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's one HTTP client to the profile server: JSON bodies by Gson, each call on [Dispatchers.IO]. */
class ApiClient(private val baseUrl: String) {
    private val gson = Gson()

    /** The server's answer: its status code and its body. */
    inner class Reply(val code: Int, private val body: String) {
        val ok: Boolean get() = code in 200..299

        fun <T> read(type: Class<T>): T = gson.fromJson(body, type)
    }

    /** Sends [body] (if any) as JSON to [path]; null when the server gave no answer. */
    suspend fun call(method: String, path: String, body: Any? = null): Reply? = withContext(Dispatchers.IO) {
        try {
            // baseUrl and path are joined as they are, so baseUrl must end with a slash, because
            // paths such as "profile" carry none.
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val code = connection.responseCode
            // Reading inputStream of a 4xx or 5xx reply throws, so those replies read errorStream
            // instead; that stream can be null, and an absent body becomes an empty string.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            Reply(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } catch (e: IOException) {
            null
        }
    }
}
