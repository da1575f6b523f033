/*
 * Shared test doubles for the SDK tests. A Robolectric shadow collects each evaluated script.
 * postFromPage stands in for the page by calling the view's registered message object. renleraArgs
 * parses a recorded `$renlera(...)` call as a JSON array, and Https intercepts every https
 * connection made in the JVM. Both collections are global, so each test clears them first.
 */
package app.renlera.sdk

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler

/** Keeps every script that a web view evaluates, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        // A null script throws here rather than being collected.
        scripts.add(script!!)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Plays the page's part: posts a message through the object registered as "webviewSdk". */
fun WebView.postFromPage(message: String) {
    val port = shadowOf(this).getJavascriptInterface("webviewSdk")
    // Reflection calls postMessage even when the registered object's class is not public. The main
    // looper is idled so work posted by the handler is done before the test asserts.
    port.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(port, message)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The arguments of an evaluated `$renlera(...)` call. */
fun renleraArgs(script: String): JSONArray {
    check(script.startsWith("\$renlera(") && script.endsWith(")")) { script }
    // Dropping the 9-character prefix and the last parenthesis turns "$renlera('close')" into
    // "['close']", which org.json parses.
    return JSONArray("[" + script.substring(9, script.length - 1) + "]")
}

/** Records the https requests made in this JVM instead of sending them. */
object Https {
    class Request(url: URL) : HttpURLConnection(url) {
        val body = ByteArrayOutputStream()
        @Volatile var done = false
        /**
         * fail makes the body stream throw IOException, standing in for no network.
         */
        override fun getOutputStream() = if (fail) throw IOException("offline") else body
        override fun getResponseCode() = 200
        override fun connect() {}
        override fun disconnect() { done = true }
        override fun usingProxy() = false
    }

    /**
     * Synchronized because the logger opens connections on its own thread while tests read the
     * list.
     */
    val requests = java.util.Collections.synchronizedList(mutableListOf<Request>())
    var fail = false

    init {
        // A JVM accepts this factory only once, so it lives in the object's init; returning null
        // for other protocols leaves their normal handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = Request(u).also { requests.add(it) }
            }
        }
    }
}
