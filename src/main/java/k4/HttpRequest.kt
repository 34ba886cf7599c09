package k4

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * HTTP request helper: sends the keys and values form-encoded with the given method. The
 * system property "lifeapps.url", when set, replaces the URL.
 */
class HttpRequest(private val url: String, private val method: String, private val keys: Array<String>, private val values: Array<String>) {
    /**
     * Stays -1 until a response arrives, so isSuccessful is false after a failed send.
     */
    private var status = -1
    private var body = ""

    /** Sends the request; true when a response came back. */
    fun send(): Boolean {
        return try {
            // The property is read on each send.
            val connection = URL(System.getProperty("lifeapps.url") ?: url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Keys and values pair by index, e.g. ["lang"] and ["en"] give "lang=en"; spaces
            // become "+".
            val form = keys.indices.joinToString("&") { URLEncoder.encode(keys[it], "UTF-8") + "=" + URLEncoder.encode(values[it], "UTF-8") }
            connection.outputStream.use { it.write(form.toByteArray()) }
            status = connection.responseCode
            // The error stream may be null, which leaves an empty body.
            body = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** True when the response status was 2xx. */
    fun isSuccessful(): Boolean = status in 200..299

    /** The response body. */
    fun responseBody(): String = body
}
