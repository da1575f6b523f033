/*
 * A process-wide singleton that turns each public call into a JavaScript argument string and
 * passes it to a RenleraWebView. Every call goes through sendCommand, which holds commands in a
 * queue until the view reports its script as loaded. initSdk installs an onSdkLoaded callback that
 * sends the init and client-config commands, marks the SDK initialized and then replays the queue.
 * The channel id, visitor id, properties and hooks are kept so initSdkWithContextOnly can rebuild
 * the view and run init again. Every method is synchronized on the object, so queue changes and
 * view swaps do not interleave.
 */
package app.renlera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import app.renlera.util.PackageUtils
import app.renlera.util.RemoteLogger
import org.json.JSONObject
import java.util.UUID

@Keep
@SuppressLint("StaticFieldLeak")
object Renlera {
    /**
     * Set by pluginInit and initSdk; while it is null, trackScreen sends no client config and
     * initSdkWithContextOnly does not initialize.
     */
    private var channelId: String? = null
    private var context: Context? = null
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any?>? = null
    private var hooks: HashMap<String, Any>? = null

    @JvmField
    internal var initialized = false

    @JvmField
    internal var commandsQueue = mutableListOf<String>()

    @JvmField
    internal var webView: RenleraWebView? = null

    @Keep
    @Synchronized
    internal fun sendCommand(cmd: String) {
        // Queues when there is no view yet or its script has not loaded, so early calls are
        // delayed rather than lost.
        if (webView == null || webView?.sdkLoaded != true) {
            commandsQueue.add(cmd)
        } else {
            webView?.sendCommand(cmd)
        }
    }

    @Keep
    @Synchronized
    private fun sendClientConfig(
        channelId: String,
        initOptions: InitOptions? = null,
        customScreens: List<String> = listOf()
    ) {
        // Reported to the script as sdk_version and api_version in the client config.
        val sdkVersion = "2.0.23"
        val apiVersion = "1.1"

        var screens = customScreens
        // Only with automatic detection are activity names appended, e.g. custom ["Home"] plus two
        // activities yields three registered screens.
        if (initOptions != null && initOptions.automaticScreenDetection) {
            screens = screens + PackageUtils.getActivityNames(context)
        }

        // app_version is null when no context or package manager is available.
        val conf = JSONObject(
            hashMapOf<String, Any?>(
                "app_version" to context?.let { ctx ->
                    ctx.packageManager?.let { PackageUtils.getPackageInfo(it, ctx.packageName, 0).versionName }
                },
                "api_version" to apiVersion,
                "sdk_version" to sdkVersion,
                "os" to Build.VERSION.SDK_INT.toString(),
                "brand_name" to Build.BRAND,
                "platform" to "android",
                "registered_screens" to screens,
            )
        ).toString()

        // The channel id is quoted as a JS string literal, while the config JSON is inserted as an
        // object literal.
        sendCommand("'client.internal', ${JSONObject.quote(channelId)}, $conf")
    }

    @Keep
    @Synchronized
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any?>?,
        hooks: HashMap<String, Any>?
    ) {
        // Stored before init so initSdkWithContextOnly can reuse them if no context is known yet.
        this.channelId = channelId
        this.identity = visitorId
        this.visitorProperties = visitorProperties
        this.hooks = hooks

        // Init runs here only when a context was set earlier.
        context?.let {
            initSdk(it, channelId, visitorId, visitorProperties, InitOptions(), hooks)
        }
    }

    @Keep
    @Synchronized
    fun initSdkWithContextOnly(context: Context) {
        this.context = context
        // The old view is destroyed before it is replaced, so two views never stay active at once.
        webView?.destroy()
        this.webView = RenleraWebView(context)

        // Init runs only if a channel id was recorded earlier, reusing the stored visitor id,
        // properties and hooks.
        this.channelId?.let {
            initSdk(context, it, this.identity, this.visitorProperties, InitOptions(), this.hooks)
        }
    }

    @Keep
    @Synchronized
    fun initSdk(
        context: Context,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any?>? = null,
        initOptions: InitOptions = InitOptions(),
        hooks: HashMap<String, Any>? = null
    ) {
        try {
            // A new view is made when no context is stored, the context differs, or no view
            // exists; otherwise the loaded view is reused.
            if (this.context == null || this.context != context || webView == null) {
                webView?.destroy()
                this.webView = RenleraWebView(context)
            }

            if (initOptions.isDebugMode) webView?.setDebugMode(true)

            this.context = context
            this.channelId = channelId

            // Read before the callback is installed; if the script is already loaded, the callback
            // is invoked directly below instead of waiting for the view.
            val sdkLoaded = webView?.sdkLoaded ?: false

            val load: () -> Unit = {
                val properties = HashMap<String, Any?>()
                if (visitorId != null || !visitorProperties.isNullOrEmpty()) {
                    properties["identity"] = hashMapOf(
                        "id" to visitorId,
                        "properties" to visitorProperties,
                    )
                }

                // Hook callbacks stay on the native side; the JS side only receives their registry ids
                hooks?.let { myHooks ->
                    properties["hooks"] = myHooks.entries.associateByTo(
                        destination = HashMap(),
                        keySelector = { it.key },
                        valueTransform = {
                            when (it.key) {
                                "version" -> it.value as String
                                else -> {
                                    // Each non-version hook gets a fresh UUID, and the callback is
                                    // stored under it; the "version" value must be a String or the
                                    // cast throws.
                                    val hookId = UUID.randomUUID().toString()
                                    webView?.hooksRegistry?.put(hookId, it.value)
                                    hookId
                                }
                            }
                        }
                    )
                }

                sendCommand("'init', ${JSONObject.quote(channelId)}, ${JSONObject(properties)}")
                sendClientConfig(channelId, initOptions)
                initialized = true
                for (cmd in commandsQueue) {
                    // Queued commands are resent in their original order after init and client
                    // config, then the queue is cleared.
                    sendCommand(cmd)
                }
                commandsQueue.clear()
            }

            // Stored on the view so it runs when the script finishes loading.
            webView?.onSdkLoaded = load
            if (sdkLoaded) webView?.onSdkLoaded?.invoke()
        } catch (e: Exception) {
            // Failures are reported remotely and not rethrown to the caller.
            RemoteLogger.logError("Command", "error while calling initSdk", e)
        }
    }

    @Keep
    @Synchronized
    fun closeSdk() {
        // Does nothing when init never completed.
        if (!initialized) return
        sendCommand("'close'")
        // Destroyed on the main thread once the close command posted there has run, since the view
        // evaluates nothing after destroy.
        webView?.let { Handler(Looper.getMainLooper()).post(it::destroy) }
        // With no view, later commands are queued until the next init.
        webView = null
        initialized = false
    }

    @Keep
    @Synchronized
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any?>? = null) {
        // Null properties are sent as an empty object.
        sendCommand("'identity', ${JSONObject.quote(uniqueVisitorId)}, ${JSONObject(properties ?: mapOf<String, Any?>())}")
    }

    @Keep
    @Synchronized
    fun resetIdentity() {
        sendCommand("'identity.reset'")
    }

    @Keep
    @Synchronized
    fun setVisitorProperties(visitorProperties: HashMap<String, Any?>) {
        sendCommand("'identity.properties', ${JSONObject(visitorProperties)}")
    }

    @Keep
    @Synchronized
    fun assignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        // A null type is sent as the JS literal null, not as a quoted string.
        sendCommand("'identity.group.assign', ${type?.let { JSONObject.quote(it) } ?: "null"}, ${JSONObject.quote(name)}, ${JSONObject(properties ?: mapOf<String, Any?>())}")
    }

    @Keep
    @Synchronized
    fun unassignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        sendCommand("'identity.group.unassign', ${type?.let { JSONObject.quote(it) } ?: "null"}, ${JSONObject.quote(name)}, ${JSONObject(properties ?: mapOf<String, Any?>())}")
    }

    @Keep
    @Synchronized
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        sendCommand("'event.track', ${JSONObject.quote(name)}, ${JSONObject(trackingEventProperties ?: mapOf<String, Any?>())}")
    }

    @Keep
    @Synchronized
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        // The screen name is sent as a registered screen in a fresh client config before the
        // screen event; no initOptions are passed, so no activities are added.
        channelId?.let { sendClientConfig(it, customScreens = listOf(name)) }
        sendCommand("'event.screen', ${JSONObject.quote(name)}, ${JSONObject(trackingEventProperties ?: mapOf<String, Any?>())}")
    }

    @Keep
    @Synchronized
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any?>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any?>? = null
    ) {
        // Null hidden fields stay in the map under their key.
        val params = hashMapOf<String, Any?>(
            "allow_multiple_responses" to allowMultipleResponses,
            "hidden_fields" to hiddenFields,
            "ignore_survey_status" to ignoreSurveyStatus,
        )

        // Hook callbacks stay on the native side; the JS side only receives their registry ids
        hooks?.let { myHooks ->
            params["hooks"] = myHooks.entries.associateByTo(
                destination = HashMap(),
                keySelector = { it.key },
                valueTransform = {
                    when (it.key) {
                        "version" -> it.value as String
                        else -> {
                            val hookId = UUID.randomUUID().toString()
                            // Same hook handling as in initSdk: the callbacks stay in the view's
                            // registry and only their ids are sent.
                            webView?.hooksRegistry?.put(hookId, it.value)
                            hookId
                        }
                    }
                }
            )
        }

        sendCommand("'survey.start', ${JSONObject.quote(surveyId)}, ${JSONObject(params)}")
    }

    /**
     * @deprecated Use method startSurvey
     */
    @Deprecated("Use startSurvey method")
    @Keep
    @Synchronized
    fun startSurveyFromNotification(surveyId: String?) {
        // A null survey id returns without sending anything.
        surveyId ?: return
        startSurvey(surveyId)
    }

    @Keep
    @Synchronized
    fun closeSurvey() {
        sendCommand("'survey.close'")
    }

    @Keep
    @Synchronized
    fun debug() {
        // Like the other commands, this is queued until the script has loaded.
        sendCommand("'debug'")
    }

    @Keep
    @Synchronized
    fun debugTargeting() {
        sendCommand("'targeting.debug'")
    }
}
