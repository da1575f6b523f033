/*
 * Builds an error report from a tag, a message and an optional exception, and posts it as JSON
 * over HTTP. reportError nests the same date and extra data into a breadcrumb and a top-level
 * payload, sends them in one POST and waits for the response code before disconnecting.
 */
package app.renlera.internal

import android.os.Build
import android.util.Log
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

internal object ErrorReporter {
    fun reportError(tag: String, text: String, exception: Exception?) {
        val TAG = "Renlera"

        // Any Throwable, Errors included, is caught and dropped, so a failed report never reaches
        // the caller.
        try {
            if ("prod" == "dev") {
                Log.e(TAG, "$tag $text $exception null")
            }

            // A non-null exception becomes one stack-trace string; with no exception the list is
            // empty.
            val arguments = exception?.let { arrayListOf(it.stackTraceToString()) } ?: arrayListOf()
            // This map is shared by the breadcrumb and by the payload's "extra" entry.
            val extraObject = hashMapOf(
                "arguments" to arguments,
            )
            // The zone is pinned to UTC so the literal 'Z' that the pattern ends in holds.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            val breadcrumb: HashMap<String, Any?> = hashMapOf(
                "environment" to "prod",
                "extraObject" to extraObject,
                "logLevel" to "error",
                "tag" to tag,
                "text" to text,
                "platform" to "android",
                "release" to "2.0.2",
                "date" to date,
            )
            val sdk = hashMapOf(
                "name" to "renlera/sdk-android",
                "version" to "2.0.2",
            )
            val tags = hashMapOf<String, Any>(
                "category" to tag,
                "AndroidVersion" to Build.VERSION.SDK_INT.toString(),
            )
            // The breadcrumb carries the same date string as "timestamp", so both record one
            // moment.
            val payload = hashMapOf<String, Any?>(
                "breadcrumbs" to mutableListOf(breadcrumb),
                "environment" to "prod",
                "extra" to extraObject,
                "level" to "error",
                "logger" to tag,
                "message" to text,
                "platform" to "android",
                "release" to "2.0.2",
                "sdk" to sdk,
                "tags" to tags,
                "timestamp" to date,
            )

            // JSONObject turns the nested maps and lists into JSON objects and arrays.
            val jsonPayload = JSONObject(payload).toString()

            val url = URL("https://rpc.survey-sdk.example/rpc/1.1/l?source=sdk-android")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")

            try {
                // Output must be enabled before the body stream can be opened.
                conn.doOutput = true
                // Chunk length 0 selects the default size, so the body length need not be set
                // beforehand.
                conn.setChunkedStreamingMode(0)

                val streamWriter = OutputStreamWriter(BufferedOutputStream(conn.outputStream))
                streamWriter.write(jsonPayload)
                streamWriter.flush()
                // Closing the writer also closes the connection's output stream.
                streamWriter.close()
                // Reading the response code waits for the request to complete.
                conn.responseCode
            } finally {
                // The connection is released even when writing fails.
                conn.disconnect()
            }
        } catch (ignored: Throwable) {
        }
    }
}
