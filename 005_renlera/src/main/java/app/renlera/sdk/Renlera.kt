package app.renlera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import app.renlera.internal.ErrorReporter
import app.renlera.internal.InitOptions
import app.renlera.internal.PackageInfoHelper
import java.util.UUID
import org.json.JSONObject

/**
 * Process-wide SDK state that drives a single RenleraWebView. All public calls become JavaScript
 * commands evaluated in that view.
 */
@Keep
@SuppressLint("StaticFieldLeak")
object Renlera {
    internal var webView: RenleraWebView? = null
    private var context: Context? = null
    private var channelId: String? = null
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any>? = null
    private var hooks: HashMap<String, Any>? = null

    /** sendCommand
     *
     * use this function to send command directly to the web SDK.
     *
     * @param cmd cross-platform generic command string
     */
    @Keep
    internal fun sendCommand(cmd: String) {
        // Every command made before initSdk or initSdkWithContextOnly, or after closeSdk, is
        // logged and dropped, not queued.
        if (webView == null) {
            Log.e("Renlera", "can't call command, sdk not initialized")
            return
        }

        try {
            // cmd is pasted into the script as raw text. Callers must pass already-quoted JSON
            // arguments, as the methods below do with JSONObject.quote.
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
        val payload = HashMap<String, Any?>()
        // Without a context or package manager, packageInfo stays null and app_version is sent as
        // null.
        val packageInfo = context?.let { ctx ->
            ctx.packageManager?.let { packageMgr ->
                PackageInfoHelper.getPackageInfo(packageMgr, ctx.packageName, 0)
            }
        }
        payload["app_version"] = packageInfo?.versionName
        payload["api_version"] = "1.1"
        payload["sdk_version"] = "2.0.2"
        payload["os"] = Build.VERSION.SDK_INT.toString()
        payload["brand_name"] = Build.BRAND
        payload["platform"] = "android"
        // Activity class names are added only when registerScreens is true and a context exists.
        // customScreens always comes first, so trackScreen's name precedes any activity names.
        val screens: List<String> = customScreens + ((initOptions?.registerScreens)?.takeIf { it }?.let {
            context?.let { ctx ->
                val packageInfo = PackageInfoHelper.getPackageInfo(
                    ctx.packageManager,
                    ctx.packageName,
                    PackageManager.GET_ACTIVITIES
                )
                val activitiesClasspath = packageInfo.activities
                activitiesClasspath.map { it.name }
            }
        } ?: emptyList<String>())
        payload["registered_screens"] = screens
        val jsonPayload = JSONObject(payload).toString()

        // send client internal config
        sendCommand("'client.internal', ${JSONObject.quote(channelId)}, $jsonPayload")
    }

    /** pluginInit
     *
     * use this function to dynamically initialize the sdk from a plugin.
     *
     * @param channelId your channel id
     * @param visitorId unique visitor id
     * @param visitorProperties visitor properties
     * @param hooks A map of hook id and hook content to be triggered during the survey journey.
     */
    @Keep
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any>?,
        hooks: HashMap<String, Any>?
    ) {
        // The arguments are stored even without a context, so a later initSdkWithContextOnly can
        // finish the init with them.
        this.channelId = channelId
        this.identity = visitorId
        this.visitorProperties = visitorProperties
        this.hooks = hooks
        context?.let { context ->
            initSdk(
                context = context,
                channelId = channelId,
                visitorId = visitorId,
                visitorProperties = visitorProperties,
                hooks = hooks,
                initOptions = InitOptions()
            )
        }
    }

    /** initSdkWithContextOnly
     *
     * initialize the webview with the given context.
     *
     * @param context android context
     */
    @Keep
    fun initSdkWithContextOnly(context: Context) {
        this.context = context
        // A new view is created on every call, and any existing one is destroyed.
        webView?.destroy()
        webView = RenleraWebView(context)
        // initSdk runs here only if a channel id was stored earlier, for example by pluginInit.
        channelId?.let {
            initSdk(
                context = context,
                channelId = it,
                visitorId = identity,
                visitorProperties = visitorProperties,
                hooks = hooks,
            )
        }
    }

    /** initSdk
     *
     * global initializer.
     *
     * @param context android context
     * @param channelId your channel id
     * @param visitorId unique visitor id
     * @param visitorProperties visitor properties
     * @param hooks A map of hook id and hook content to be triggered during the survey journey.
     * @param initOptions init options
     */
    @Keep
    @SuppressLint("StaticFieldLeak")
    fun initSdk(
        context: Context,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any>? = null,
        initOptions: InitOptions = InitOptions(),
        hooks: HashMap<String, Any>? = null,
    ) {
        try {
            this.context = context
            this.channelId = channelId

            // An existing view is reused, so calling initSdk again only replaces the onSdkLoaded
            // callback.
            if (webView == null) {
                webView = RenleraWebView(context)
            }

            // If the page has already loaded, the callback set below would never fire on its own,
            // so it is invoked directly at the end.
            val alreadyLoaded = webView?.sdkLoaded ?: false

            webView?.onSdkLoaded = {
                val payload = HashMap<String, Any>()

                if (visitorId != null || !visitorProperties.isNullOrEmpty()) {
                    // Identity is sent when there is an id or a non-empty property map. The id may
                    // be null while properties are present.
                    payload["identity"] = hashMapOf(
                        "id" to visitorId,
                        "properties" to visitorProperties,
                    )
                }

                hooks?.let { originalHooks ->
                    val identifierHooks = HashMap<String, String>()

                    // Every hook except "version" is kept locally under a random UUID, and only
                    // the UUID is sent to the page. The "version" value is sent as is and must be
                    // a String, or the cast throws.
                    originalHooks.forEach { hook ->
                        if (hook.key == "version") {
                            identifierHooks[hook.key] = hook.value as String
                            return@forEach
                        }

                        val uuid = UUID.randomUUID().toString()
                        webView?.hooksRegistry?.set(uuid, hook.value)
                        identifierHooks[hook.key] = uuid
                    }

                    payload["hooks"] = identifierHooks
                }

                // inject channel id and user data
                val jsonPayload = JSONObject(payload).toString()
                sendCommand("'init', ${JSONObject.quote(channelId)}, $jsonPayload")

                // send client internal config
                sendClientConfig(channelId = channelId, initOptions = initOptions)
            }

            // The callback is set before this check, so an already loaded page gets the current
            // arguments rather than those of a previous call.
            if (alreadyLoaded) {
                webView?.onSdkLoaded?.let { it() }
            }
        } catch (e: Exception) {
            // Failures are reported instead of thrown, so initSdk never throws to the host app.
            ErrorReporter.reportError("Command", "error while calling initSdk", e)
        }
    }

    /**
     * closeSdk
     *
     * use this function to close the sdk and destroy the webview.
     * Use this function when you no longer need the webview instance.
     */
    @Keep
    fun closeSdk() {
        // close is sent while the view still exists. After destroy and clearing the view, later
        // commands are dropped until the SDK is initialized again.
        sendCommand("'close'")
        webView?.destroy()
        webView = null
    }


    /**
     * setIdentity
     *
     * use this function to change the visitor id and change its properties.
     * @param uniqueVisitorId unique visitor identifier.
     * @param properties user properties dictionary.
     */
    @Keep
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>? = null) {
        // A null property map is sent as an empty JSON object.
        val jsonPayload = JSONObject(properties ?: mapOf<String, Any>()).toString()
        sendCommand("'identity', ${JSONObject.quote(uniqueVisitorId)}, $jsonPayload")
    }

    /**
     * resetIdentity
     *
     * use this function to reset the visitor identity.
     */
    @Keep
    fun resetIdentity() {
        sendCommand("'identity.reset'")
    }

    /**
     * setVisitorProperties
     *
     * use this function to update visitor properties
     * @param visitorProperties visitor properties dictionary.
     */
    @Keep
    fun setVisitorProperties(visitorProperties: HashMap<String, Any>) {
        val jsonPayload = JSONObject(visitorProperties).toString()
        sendCommand("'identity.properties', $jsonPayload")
    }

    /**
     * assignGroup
     *
     * assign a visitor to a group
     * @param type type of the group
     * @param name name of the group
     * @param properties properties of the group
     */
    @Keep
    fun assignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val jsonPayload = JSONObject(properties ?: mapOf<String, Any>()).toString()
        // A null type is sent as a JavaScript null literal, not as the string "null".
        val typePayload = if (type == null) "null" else JSONObject.quote(type)
        sendCommand("'identity.group.assign', $typePayload, ${JSONObject.quote(name)}, $jsonPayload")
    }

    /**
     * unassignGroup
     *
     * unassign a visitor from a group
     * @param type type of the group
     * @param name name of the group
     * @param properties properties of the group
     */
    @Keep
    fun unassignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        val jsonPayload = JSONObject(properties ?: mapOf<String, Any>()).toString()
        val typePayload = if (type == null) "null" else JSONObject.quote(type)
        sendCommand("'identity.group.unassign', $typePayload, ${JSONObject.quote(name)}, $jsonPayload")
    }
    /**
     * trackEvent
     *
     * send a tracking event.
     * @param name, name of the event.
     * @param trackingEventProperties properties of the event.
     */
    @Keep
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val jsonPayload = JSONObject(trackingEventProperties ?: mapOf<String, Any>()).toString()
        sendCommand("'event.track', ${JSONObject.quote(name)}, $jsonPayload")
    }

    /** trackScreen
     *
     * send a screen view event.
     * the screen name is also sent as a registered screen in the client config.
     * @param name screen name
     * @param trackingEventProperties properties of the screen view.
     */
    @Keep
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val jsonPayload = JSONObject(trackingEventProperties ?: mapOf<String, Any>()).toString()
        // The client config is sent again with this screen name before the screen event. It is
        // skipped when no channel id is stored.
        channelId?.let {
            sendClientConfig(channelId = it, customScreens = listOf(name))
        }
        sendCommand("'event.screen', ${JSONObject.quote(name)}, $jsonPayload")
    }

    /**
     * startSurvey
     *
     * use this function to start a survey by its id.
     * @param surveyId survey id to send.
     * @param allowMultipleResponses allow multiple responses to the survey.
     * @param hiddenFields A map of hidden field id and hidden field content to be sent along with the survey response.
     * @param ignoreSurveyStatus ignore the survey status when starting the survey.
     * @param hooks A map of hook id and hook content to be triggered during the survey journey.
     */
    @Keep
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null
    ) {
        // A null hiddenFields value is dropped when the payload is converted to JSON.
        val payload = hashMapOf<String, Any?>(
            "allow_multiple_responses" to allowMultipleResponses,
            "hidden_fields" to hiddenFields,
            "ignore_survey_status" to ignoreSurveyStatus,
        )


        hooks?.let { originalHooks ->
            val identifierHooks = HashMap<String, String>()

            // Same hook handling as in initSdk. Without a view, hooks get UUIDs but are not stored
            // locally.
            originalHooks.forEach { hook ->
                if (hook.key == "version") {
                    identifierHooks[hook.key] = hook.value as String
                    return@forEach
                }

                val uuid = UUID.randomUUID().toString()
                webView?.hooksRegistry?.set(uuid, hook.value)
                identifierHooks[hook.key] = uuid
            }

            payload["hooks"] = identifierHooks
        }

        val jsonPayload = JSONObject(payload).toString()
        sendCommand("'survey.start', ${JSONObject.quote(surveyId)}, $jsonPayload")
    }

    /**
     * startSurveyFromNotification
     *
     * start a survey by its id, ignored when the id is null.
     * @param surveyId survey id.
     */
    @Deprecated(message = "Use startSurvey method", level = DeprecationLevel.WARNING)
    @Keep
    fun startSurveyFromNotification(surveyId: String?) {
        // A null id is silently ignored. Any other id starts the survey with the defaults forced
        // on.
        if (surveyId == null) return
        startSurvey(
            surveyId,
            allowMultipleResponses = true,
            hiddenFields = null,
            ignoreSurveyStatus = true,
            hooks = null
        )
    }


    /**
     * debug
     * Log SDK debug informations.
     */
    @Keep
    fun debug() {
        sendCommand("'debug'")
    }

    /**
     * debugTargeting
     * Log targeting filters and triggers conditions debug informations.
     */
    @Keep
    fun debugTargeting() {
        sendCommand("'targeting.debug'")
    }
}
