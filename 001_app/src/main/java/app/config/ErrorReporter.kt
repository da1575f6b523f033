/*
 * Builds an error report from a tag, a message and an optional exception, turns it into JSON and
 * posts it over HTTP, blocking the calling thread until the status code arrives. The same extra
 * map and date string go into both the breadcrumb and the top-level payload, so both carry the
 * stack trace and timestamp. Every failure, from building the JSON to the network round trip, is
 * swallowed, so callers never get an exception from reporting.
 */
package app.config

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

internal object ErrorReporter {
  fun reportError(tag: String, text: String, e: Exception? = null) {
    try {
      val environment = "prod"
      // Local logging only happens in the dev environment
      if (environment == "dev") {
        Log.e("Renlera", "$tag $text $e null")
      }
      // The stack trace, when present, is the only element of this list; with a null exception the
      // list stays empty but is still sent.
      val callArguments = mutableListOf<String>()
      if (e != null) {
        callArguments.add(e.stackTraceToString())
      }
      val extra = hashMapOf<String, Any>()
      extra["arguments"] = callArguments
      val sdkName = "renlera/sdk-android"
      val sdkVersion = "2.0.0-rc.2"
      // Setting the zone to UTC is what makes the literal Z suffix true; the result has
      // millisecond precision.
      val date = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
      val breadcrumb = hashMapOf<String, Any>()
      breadcrumb["environment"] = environment
      breadcrumb["extraObject"] = extra
      breadcrumb["logLevel"] = "error"
      breadcrumb["tag"] = tag
      breadcrumb["text"] = text
      breadcrumb["platform"] = "android"
      breadcrumb["release"] = "2.0.0-rc.2"
      breadcrumb["date"] = date
      val sdk = hashMapOf<String, Any>()
      sdk["name"] = sdkName
      sdk["version"] = sdkVersion
      val tags = hashMapOf<String, Any>()
      tags["category"] = tag
      tags["AndroidVersion"] = Build.VERSION.SDK_INT.toString()
      val payload = hashMapOf<String, Any>()
      payload["breadcrumbs"] = mutableListOf(breadcrumb)
      payload["environment"] = environment
      payload["extra"] = extra
      payload["level"] = "error"
      payload["logger"] = tag
      payload["message"] = text
      payload["platform"] = "android"
      payload["release"] = "2.0.0-rc.2"
      payload["sdk"] = sdk
      payload["tags"] = tags
      payload["timestamp"] = date
      // JSONObject wraps the nested maps and lists into nested JSON objects and arrays.
      val json = JSONObject(payload).toString()
      val conn =
        URL("https://rpc.renlera.app/rpc/1.1/l?source=sdk-android").openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("Content-Type", "application/json")
      try {
        conn.doOutput = true
        // A chunk length of 0 selects the default chunk size, so the body is streamed without a
        // declared Content-Length.
        conn.setChunkedStreamingMode(0)
        val out = BufferedOutputStream(conn.outputStream)
        val writer = OutputStreamWriter(out)
        writer.write(json)
        writer.flush()
        writer.close()
        // Reading the response code waits for the request to complete.
        conn.responseCode
      } finally {
        // Runs whether writing or reading the status fails or not, releasing the connection before
        // the outer catch discards any error.
        conn.disconnect()
      }
    } catch (e: Throwable) {
      // Failures while reporting are ignored
    }
  }
}
