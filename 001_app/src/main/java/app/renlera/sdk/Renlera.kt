/*
 * A singleton turns each public call into a JavaScript command string and evaluates it in one
 * shared web view. Context, web view, channel id, identity and visitor properties are held in
 * static state, so the two deprecated entry points can be called in either order and still meet in
 * initSdk. initSdk sets an onSdkLoaded callback on the web view that sends the init command and
 * then the client configuration, and invokes it at once if sdkLoaded is already true. Commands
 * sent while no web view exists are dropped with a log line, and evaluation errors go to
 * ErrorReporter.
 */
package app.renlera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import app.config.ErrorReporter
import app.config.InitOptions
import app.config.getPackageInfoCompat
import org.json.JSONObject

/**
 * The context is kept in a static field, which is why the static-field lint warning is suppressed;
 * Keep stops a code shrinker from removing or renaming the public entry points.
 */
@SuppressLint("StaticFieldLeak")
@Keep
object Renlera {
    private var context: Context? = null
    internal var webView: RenleraWebView? = null
    /**
     * These stored values let whichever of pluginInit and initSdkWithContextOnly runs second
     * finish initialization with what the first one saved.
     */
    private var channelId: String? = null
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any>? = null

    @Keep
    fun sendCommand(cmd: String) {
        // Without a web view the command is dropped, not queued, so calls before initSdk or after
        // closeSdk have no effect.
        if (webView == null) {
            Log.e("Renlera", "can't call command, sdk not initialized")
            return
        }
        try {
            // cmd becomes the raw argument list of the page-side function, so each caller quotes
            // strings with JSONObject.quote and passes maps as JSON objects.
            webView?.evaluateJavascript("\$renlera($cmd)", null)
        } catch (e: Exception) {
            ErrorReporter.reportError("Command", "error while sending command: $cmd", e)
        }
    }

    @Keep
    private fun sendClientConfig(
        channelId: String,
        initOptions: InitOptions? = null,
        customScreens: List<String> = listOf(),
    ) {
        var screens = customScreens
        var version: String? = null
        if (context != null && context?.packageManager != null) {
            version = getPackageInfoCompat(
                context!!.packageManager,
                context!!.packageName,
                0
            ).versionName
        }
        // Only with automatic detection on are the class names of the app's manifest activities
        // appended to the custom screens; a missing package manager or activities array adds an
        // empty list.
        if (initOptions?.automaticScreenDetection == true) {
            val automaticallyRegisteredScreens = (
                    context?.packageManager?.let {
                        getPackageInfoCompat(
                            it,
                            context!!.packageName,
                            PackageManager.GET_ACTIVITIES
                        )
                    }
                    )?.activities?.map {
                        it.name
                    } ?: listOf()
            screens = customScreens.plus(automaticallyRegisteredScreens)
        }
        val clientConfig = hashMapOf<String, Any?>()
        clientConfig["app_version"] = version
        clientConfig["api_version"] = "1.1"
        clientConfig["sdk_version"] = "2.0.0-rc.2"
        clientConfig["os"] = Build.VERSION.SDK_INT.toString()
        clientConfig["brand_name"] = Build.BRAND
        clientConfig["platform"] = "android"
        clientConfig["registered_screens"] = screens
        // Example: channel abc produces 'client.internal', "abc", {...} with the config fields
        // above.
        sendCommand("'client.internal', ${JSONObject.quote(channelId)}, ${JSONObject(clientConfig)}")
    }

    @Deprecated(
        "Use initSdk method",
        level = DeprecationLevel.WARNING,
    )
    @Keep
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any>?,
    ) {
        // Stores the values first, so if no context exists yet, a later initSdkWithContextOnly
        // call can complete initialization with them.
        this.channelId = channelId
        identity = visitorId
        this.visitorProperties = visitorProperties
        context?.let { initSdk(it, channelId, visitorId, visitorProperties) }
    }

    @Deprecated(
        "Use initSdk method",
        level = DeprecationLevel.WARNING,
    )
    @Keep
    fun initSdkWithContextOnly(context: Context) {
        this.context = context
        // Unlike initSdk, this always replaces the web view with a fresh one, and it initializes
        // only if pluginInit already stored a channel id.
        webView?.destroy()
        webView = RenleraWebView(context)
        channelId?.let { initSdk(context, it, identity, visitorProperties) }
    }

    @SuppressLint("StaticFieldLeak")
    @Keep
    fun initSdk(
        context: Context,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any>? = null,
        initOptions: InitOptions = InitOptions(),
    ) {
        try {
            this.context = context
            this.channelId = channelId
            // An existing web view is reused, so a repeated init keeps the loaded page and only
            // replaces the callback.
            if (webView == null) {
                webView = RenleraWebView(context)
            }
            // Read before the callback is replaced, because if the page already loaded, the new
            // callback would otherwise never be called.
            val sdkIsAlreadyLoaded = webView?.sdkLoaded ?: false
            // The identity object is added only for a visitor id or a non-empty property map; with
            // neither, init sends an empty object {}.
            webView?.onSdkLoaded = {
                val identity = hashMapOf<String, Any?>()
                if (visitorId != null || visitorProperties?.isNotEmpty() == true) {
                    identity["identity"] = hashMapOf(
                        "id" to visitorId,
                        "properties" to visitorProperties,
                    )
                }
                sendCommand("'init', ${JSONObject.quote(channelId)}, ${JSONObject(identity)}")
                sendClientConfig(channelId, initOptions)
            }
            if (sdkIsAlreadyLoaded) {
                webView?.onSdkLoaded?.invoke()
            }
        } catch (e: Exception) {
            ErrorReporter.reportError("Command", "error while calling initSdk", e)
        }
    }

    @Keep
    fun closeSdk() {
        // Close is sent while the web view still exists; the stored context, channel and identity
        // survive, but commands are dropped until initSdk creates a new web view.
        sendCommand("'close'")
        webView?.destroy()
        webView = null
    }

    @Keep
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>? = null) {
        // A null properties map becomes an empty JSON object, so the command always carries both
        // arguments.
        val identity = properties ?: mapOf()
        val identityAsJSON = JSONObject(identity)
        sendCommand("'identity', ${JSONObject.quote(uniqueVisitorId)}, $identityAsJSON")
    }

    @Keep
    fun resetIdentity() {
        sendCommand("'identity.reset'")
    }

    @Keep
    fun setVisitorProperties(visitorProperties: HashMap<String, Any>) {
        val payload = JSONObject(visitorProperties)
        sendCommand("'identity.properties', $payload")
    }

    @Keep
    fun assignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val properties = properties ?: mapOf()
        // A missing type is written as the bare JavaScript literal null, a given one is quoted;
        // type null and name team give 'identity.group.assign', null, "team", {}.
        val type = type?.let { JSONObject.quote(it) } ?: "null"
        val identityAsJSON = JSONObject(properties)
        sendCommand("'identity.group.assign', $type, ${JSONObject.quote(name)}, $identityAsJSON")
    }

    @Keep
    fun unassignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val properties = properties ?: mapOf()
        // Same argument layout as assignGroup, sent under the unassign command.
        val type = type?.let { JSONObject.quote(it) } ?: "null"
        val identityAsJSON = JSONObject(properties)
        sendCommand("'identity.group.unassign', $type, ${JSONObject.quote(name)}, $identityAsJSON")
    }

    @Keep
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val trackingEventProperties = trackingEventProperties ?: mapOf()
        val trackingEventPropertiesAsJSON = JSONObject(trackingEventProperties)
        sendCommand("'event.track', ${JSONObject.quote(name)}, $trackingEventPropertiesAsJSON")
    }

    @Keep
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val trackingEventProperties = trackingEventProperties ?: mapOf()
        val trackingEventPropertiesAsJSON = JSONObject(trackingEventProperties)
        // Before the screen event, the client config is sent again with this name as the only
        // custom screen and without init options, so automatic detection is skipped; nothing is
        // sent again until a channel id is stored.
        channelId?.let { sendClientConfig(it, customScreens = listOf(name)) }
        sendCommand("'event.screen', ${JSONObject.quote(name)}, $trackingEventPropertiesAsJSON")
    }

    @Keep
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreSurveyStatus: Boolean = true,
    ) {
        // By default a survey allows repeat responses and ignores the survey's status.
        val options = hashMapOf<String, Any?>()
        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_survey_status"] = ignoreSurveyStatus
        sendCommand("'survey.start', ${JSONObject.quote(surveyId)}, ${JSONObject(options)}")
    }

    @Deprecated(
        "Use startSurvey method",
        level = DeprecationLevel.WARNING,
    )
    @Keep
    fun startSurveyFromNotification(surveyId: String?) {
        // A null id is ignored; otherwise the survey starts with startSurvey's defaults.
        if (surveyId == null) {
            return
        }
        startSurvey(surveyId)
    }

    @Keep
    fun debug() {
        sendCommand("'debug'")
    }

    @Keep
    fun debugTargeting() {
        sendCommand("'targeting.debug'")
    }
}
