package app.renlera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import java.util.UUID

/**
 * Starts the SDK: creates the one RenleraWebView, which then follows the app's activities, and
 * hands it the app's commands.
 */
@Keep
@SuppressLint("StaticFieldLeak")
object Renlera {
    /**
     * The single view; null until initSdk runs.
     */
    internal var webView: RenleraWebView? = null

    @Keep
    fun initSdk(context: Context, channelId: String, hooks: HashMap<String, Any>? = null) {
        // The view lives in this object, so it takes the application context and never holds an
        // activity.
        val view = webView ?: RenleraWebView(context.applicationContext).also { webView = it }
        // Without hooks the options go out as an empty object.
        val options = hashMapOf<String, Any>()
        hooks?.let {
            // each hook but "version" is kept in the view under a generated id, only the id is sent
            options["hooks"] = it.mapValuesTo(HashMap()) { (key, hook) ->
                if (key == "version") hook else UUID.randomUUID().toString().also { id -> view.hooksRegistry[id] = hook }
            }
        }
        // Replaces any earlier callback, so only the latest init is sent when the page boots.
        view.onSdkLoaded = { view.sendCommand(listOf("init", channelId, options)) }
        // The page only boots once, so a later init is sent at once.
        if (view.sdkLoaded) view.onSdkLoaded?.invoke()
    }

    @Keep
    fun sendCommand(cmd: List<Any>) {
        val view = webView
        if (view == null) {
            // Before init the command is logged and dropped.
            Log.e("Renlera", "can't call command, sdk not initialized")
            return
        }
        view.sendCommand(cmd)
    }
}
