package app.renlera.sdk2

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Remote logger class
 */
object RemoteLogger {
    /**
     * send a log information in the current thread
     * @param logLevel severity of the log (info, warn, debug, error)
     * @param tag log tag to differenciate application logic
     * @param text user description of the log
     * @param e throwable error triggered
     * @param o an additional object to log
     */
    fun sendLog(
        logLevel: String,
        tag: String,
        text: String,
        e: Throwable? = null,
        o: Any? = null
    ) {
        val environment = "prod"
        val sdkVersion = "2.0.37"

        // One catch-all wraps the whole body, including the network call, so logging never throws
        // to its caller.
        try {
            // An unknown level skips logcat but is still sent remotely.
            when (logLevel) {
                "info" -> Log.i("Pollster", "$tag $text $e $o")
                "warn" -> Log.w("Pollster", "$tag $text $e $o")
                "debug" -> Log.d("Pollster", "$tag $text $e $o")
                "error" -> Log.e("Pollster", "$tag $text $e $o")
                else -> {}
            }

            // The stack trace comes first, then o.toString(). With neither, "arguments" is sent as
            // an empty list.
            val args = mutableListOf<Any>()
            if (e != null) {
                args.add(e.stackTraceToString())
            }
            if (o != null) {
                args.add(o.toString())
            }

            // The same extra map goes into both the breadcrumb and the top level of the payload.
            val extra = hashMapOf<String, Any>(
                "arguments" to args,
            )

            @Suppress("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // The zone is pinned to UTC so the literal 'Z' holds.
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // One formatted time is shared by the breadcrumb date and the top-level timestamp.
            val currentDateAndTime = sdf.format(Date())

            val breadcrumb = hashMapOf<String, Any>(
                "environment" to environment,
                "extraObject" to extra,
                "logLevel" to logLevel,
                "tag" to tag,
                "text" to text,
                "platform" to "android",
                "release" to sdkVersion,
                "date" to currentDateAndTime,
            )

            val SDKObject = hashMapOf<String, Any>(
                "name" to "pollster/sdk-android",
                "version" to sdkVersion,
            )

            val tags = hashMapOf<String, Any>(
                "category" to tag,
                "AndroidVersion" to Build.VERSION.SDK_INT.toString(),
            )

            val payload = hashMapOf<String, Any>(
                "breadcrumbs" to mutableListOf(breadcrumb),
                "environment" to environment,
                "extra" to extra,
                "level" to logLevel,
                "logger" to tag,
                "message" to text,
                "platform" to "android",
                "release" to sdkVersion,
                "sdk" to SDKObject,
                "tags" to tags,
                "timestamp" to currentDateAndTime,
            )

            val jsonString = JSONObject(payload).toString()

            // This is a blocking call. On the main thread Android throws
            // NetworkOnMainThreadException, and the catch drops the log, so logAsync runs it on
            // its own thread.
            val con = URL("https://r.pollster.example/rpc/1.1/l?source=sdk-android").openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json")
            try {
                con.doOutput = true

                val writer = DataOutputStream(con.outputStream)
                writer.write(jsonString.toByteArray())
                writer.flush()
                writer.close()

                // Reading responseCode waits for the request to complete; its value is not
                // checked.
                con.responseCode
            } finally {
                // Runs even when writing fails.
                con.disconnect()
            }
        } catch (ignored: Throwable) {
            // failures while logging are ignored
        }
    }

    /**
     * send a log information in a dedicated thread
     * @param logLevel severity of the log (info, warn, debug, error)
     * @param tag log tag to differenciate application logic
     * @param text user description of the log
     * @param e throwable error triggered
     * @param o an additional object to log
     */
    @SuppressLint("SimpleDateFormat")
    fun logAsync(logLevel: String, tag: String, text: String, e: Throwable? = null, o: Any? = null) {
        // Each call starts a new thread. The caller neither waits for it nor sees its failures.
        Thread {
            sendLog(logLevel, tag, text, e, o)
        }.start()
    }

    /**
     * log an error in async thread
     * @param tag log tag to differenciate application logic
     * @param text user description of the log
     * @param e throwable error triggered
     * @param o an additional object to log
     */
    fun logError(tag: String, text: String, e: Throwable? = null, o: Any? = null) {
        logAsync("error", tag, text, e, o)
    }
}
