/*
 * Builds an event from a tag, a message, an optional throwable and an optional extra value, then
 * sends it as JSON by HTTP POST. The whole body runs inside runCatching, so errors in formatting,
 * connecting or writing are swallowed and never reach the caller. The request runs on the calling
 * thread and blocks until the server answers.
 */
package app.support

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

// Posts an error report as JSON to the logging endpoint; any failure is ignored.
@SuppressLint("SimpleDateFormat")
@Suppress("KotlinConstantConditions")
fun report(
  tag: String,
  text: String,
  exception: Throwable? = null,
  data: Any? = null,
) {
  runCatching {
    val debugTag = if ("prod" == "dev") "Acme" else null
    if (debugTag is String) {
      Log.e(debugTag, "$tag $text $exception $data")
    }

    // Holds at most two entries in a fixed order: the stack trace, then the string form of data.
    // With neither given, it is sent as an empty list.
    val args = arrayListOf<String>().apply {
      exception?.let { add(it.stackTraceToString()) }
      data?.let { add("$it") }
    }

    val extra = mapOf("arguments" to args)
    val logLevel = "error"

    // The time zone is set to UTC because the pattern ends in a literal 'Z'.
    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date())

    val map = mapOf(
      "environment" to "prod",
      "extraObject" to extra,
      "logLevel" to logLevel,
      "tag" to tag,
      "text" to text,

      "platform" to "android",
      "release" to "2.0.14",
      "date" to date,
    )

    val sdk = mapOf("name" to "acme/sdk-android", "version" to "2.0.14")
    // The breadcrumb list holds the one map built above. That map shares the same extra and date
    // values with this event.
    val sentry = mapOf(
      "breadcrumbs" to listOf(map),
      "environment" to "prod",
      "extra" to extra,
      "level" to logLevel,
      "logger" to tag,
      "message" to text,
      "platform" to "android",
      "release" to "2.0.14",
      "sdk" to sdk,
      "tags" to mapOf("category" to tag, "AndroidVersion" to "${Build.VERSION.SDK_INT}"),
      "timestamp" to date
    )

    val url = URL("https://rpc.acme.example/rpc/1.1/l?source=sdk-android")
    (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"

      setRequestProperty("Content-Type", "application/json")

      doOutput = true
      // A chunk length of 0 selects the default size, so the body streams without a Content-Length
      // header.
      setChunkedStreamingMode(0)

      try {
        val out = BufferedOutputStream(outputStream)
        val writer = OutputStreamWriter(out)

        // JSONObject turns nested maps and lists into JSON objects and arrays.
        writer.write(JSONObject(sentry).toString())
        writer.flush()
        // Closing the writer also closes the buffered stream and the connection's output stream
        // beneath it.
        writer.close()
        // Reading the response code waits for the request to complete.
        responseCode
      } finally {
        // This runs even when writing fails.
        disconnect()
      }
    }
  }
}
