/*
 * Writes a message to logcat and sends the same event as a JSON POST. logError and logAsync start
 * a new thread for each call, so callers never wait on the network. sendLog builds the logcat
 * line, collects the stack trace and the extra object as arguments, stamps a UTC time, nests all
 * of it into a payload with SDK and Android-version tags, and posts it. Any failure inside
 * sendLog, including network errors, is swallowed.
 */
package app.renlera.util

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import org.json.JSONObject

internal object RemoteLogger {
    fun logError(tag: String, text: String, tr: Throwable? = null, any: Any? = null) {
        logAsync("error", tag, text, tr, any)
    }

    @SuppressLint("SimpleDateFormat")
    fun logAsync(level: String, tag: String, text: String, tr: Throwable?, any: Any?) {
        // Each call starts its own unpooled thread, so concurrent logs may arrive in any order.
        Thread {
            sendLog(level, tag, text, tr, any)
        }.start()
    }

    private fun sendLog(level: String, tag: String, text: String, tr: Throwable?, any: Any?) {
        // These fixed values are copied into both the breadcrumb and the top-level payload.
        val environment = "prod"
        val sdkVersion = "2.0.32"
        val platform = "android"

        try {
            // Logs information in logcat.
            val stringToDisplay = "$tag $text $tr $any"

            // Only info, warn, debug and error reach logcat; any other level is skipped there but
            // is still sent remotely.
            when (level) {
                "info" -> Log.i("Renlera", stringToDisplay)
                "warn" -> Log.w("Renlera", stringToDisplay)
                "debug" -> Log.d("Renlera", stringToDisplay)
                "error" -> Log.e("Renlera", stringToDisplay)
                else -> {}
            }

            // The list holds at most two entries, the stack trace first and then any.toString(); a
            // call with neither sends an empty list.
            val argsList = ArrayList<String?>()
            if (tr != null)
                argsList.add(tr.stackTraceToString())

            if (any != null)
                argsList.add(any.toString())

            val extraObject = HashMap<String, Any>()
            extraObject["arguments"] = argsList


            // A new formatter is created for each call because SimpleDateFormat is not
            // thread-safe; with the zone set to UTC, the literal Z suffix is accurate and the
            // timestamp keeps millisecond precision.
            @SuppressLint("SimpleDateFormat") val toISODateUTC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            toISODateUTC.timeZone = TimeZone.getTimeZone("UTC")
            val time = toISODateUTC.format(Date())


            val breadcrumb = hashMapOf<String, Any>()
            breadcrumb["environment"] = environment
            breadcrumb["extraObject"] = extraObject
            breadcrumb["logLevel"] = level
            breadcrumb["tag"] = tag
            breadcrumb["text"] = text
            breadcrumb["platform"] = platform
            breadcrumb["release"] = sdkVersion
            breadcrumb["date"] = time

            // Create sdk object with name and version fields
            val sdk = HashMap<String, Any>()
            sdk["name"] = "renlera/sdk-android"
            sdk["version"] = sdkVersion

            // Create tags object with category and Android version fields
            val tags = HashMap<String, Any>()
            tags["category"] = tag
            tags["AndroidVersion"] = Build.VERSION.SDK_INT.toString()

            // The same level, tag, text, time and extraObject appear both in the single breadcrumb
            // and at the payload's top level.
            val payload = HashMap<String, Any>()
            payload["breadcrumbs"] = mutableListOf(breadcrumb)
            payload["environment"] = environment
            payload["extra"] = extraObject
            payload["level"] = level
            payload["logger"] = tag
            payload["message"] = text
            payload["platform"] = platform
            payload["release"] = sdkVersion
            payload["sdk"] = sdk
            payload["tags"] = tags
            payload["timestamp"] = time

            // JSONObject also wraps the nested maps and lists, so the body serializes as nested
            // JSON objects and arrays.
            val jsonBody: String = JSONObject(payload).toString()

            val url = URL("https://logs.sdk.example/rpc/1.1/l?source=sdk-android")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json")

            // Reading responseCode after the body is written waits for the server's reply, and the
            // finally block disconnects whether or not writing succeeded.
            try {
                // Enable writing data to the output stream
                urlConnection.doOutput = true

                // Get the output stream to write data
                val out = DataOutputStream(urlConnection.outputStream)
                // Kotlin's toByteArray encodes the body as UTF-8 by default, matching the JSON
                // content type.
                out.write(jsonBody.toByteArray())
                out.flush()
                out.close()

                // Read the response code from the server/API
                urlConnection.responseCode
            } finally {
                urlConnection.disconnect() // Close connection
            }
        } catch (e: Throwable) {
            // Errors while sending logs are ignored
        }
    }
}
