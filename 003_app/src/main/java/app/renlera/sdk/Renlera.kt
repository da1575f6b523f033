/*
 * Singleton facade that turns public SDK calls into command strings and evaluates them through one
 * shared RenleraWebView. Every public method is @Synchronized on the object, so calls from
 * different threads run one at a time. initSdkWithContextOnly supplies the context and webview,
 * while pluginInit stores the channel and identity; whichever of the two runs second triggers
 * initSdk. Commands issued while webView is null are logged and dropped, and this includes every
 * call made after closeSdk.
 */
package app.renlera.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.Keep
import org.json.JSONObject
import app.support.getActivityNames
import app.support.getAppVersion
import app.support.report
import java.util.UUID

@SuppressLint("StaticFieldLeak")
@Keep
object Renlera {

  /**
   * The context is kept in a static field, which is why the object suppresses the StaticFieldLeak
   * lint.
   */
  private var context: Context? = null
  internal var webView: RenleraWebView? = null
  /**
   * Channel, identity, properties and hooks are remembered so that initSdkWithContextOnly can
   * replay them; initOptions is not stored, so a replay uses the default InitOptions().
   */
  private var channelId: String? = null
  private var identity: String? = null
  private var visitorProperties: HashMap<String, Any?>? = null
  private var hooks: HashMap<String, Any?>? = null

  @Keep
  @Synchronized
  internal fun sendCommand(cmd: String) {
    // This check is the single point where commands are dropped when there is no webview, so
    // callers never need a null check of their own.
    if (webView == null) {
      Log.e("Renlera","can't call command, sdk not initialized")
      return
    }

    webView?.sendCommand(cmd)
  }

  @Keep
  @Synchronized
  internal fun sendClientConfig(
    channelId: String,
    initOptions: InitOptions? = null,
    customScreens: List<String> = listOf()
  ) {
    // registered_screens is the custom screens plus the activity names only when
    // automaticScreenDetection is true. trackScreen("Home") passes no initOptions, so the list
    // becomes just ["Home"].
    val clientConfig = hashMapOf<String, Any?>(
      "app_version" to context.getAppVersion(),
      "api_version" to "1.1",
      "sdk_version" to "2.0.14",
      "os" to Build.VERSION.SDK_INT.toString(),
      "brand_name" to Build.BRAND,
      "platform" to "android",
      "registered_screens" to if (initOptions?.automaticScreenDetection == true) customScreens + context.getActivityNames() else customScreens
    )
    val clientConfigString = JSONObject(clientConfig).toString()
    sendCommand("'client.internal', ${JSONObject.quote(channelId)}, $clientConfigString")
  }

  @Keep
  @Synchronized
  fun pluginInit(
    channelId: String,
    visitorId: String?,
    visitorProperties: HashMap<String, Any?>?,
    hooks: HashMap<String, Any?>?,
  ) {
    this.channelId = channelId
    this.identity = visitorId
    this.visitorProperties = visitorProperties
    this.hooks = hooks
    // Init runs here only if a context has already arrived; otherwise the values stored above are
    // replayed later by initSdkWithContextOnly.
    this.context?.let {
      initSdk(
        it,
        channelId,
        visitorId,
        visitorProperties,
        hooks = hooks
      )
    }
  }

  @Keep
  @Synchronized
  fun initSdkWithContextOnly(context: Context) {
    this.context = context
    // Replaces any webview left from an earlier context; the stored channel, identity and hooks are
    // then replayed so a prior pluginInit survives the new context.
    this.webView?.destroy() // destroy previous instance of webview
    this.webView = RenleraWebView(context)
    this.channelId?.let {
      this.initSdk(
        context,
        it,
        this.identity,
        this.visitorProperties,
        hooks = this.hooks,
      )
    }
  }

  @Keep
  @SuppressLint("StaticFieldLeak")
  @Synchronized
  fun initSdk(
    context: Context,
    channelId: String,
    visitorId: String? = null,
    visitorProperties: HashMap<String, Any?>? = null,
    initOptions: InitOptions = InitOptions(),
    hooks: HashMap<String, Any?>? = null
  ) {
    try {
      this.context = context
      this.channelId = channelId
      // An existing webview is reused, so repeated initSdk calls do not create a second view.
      if (this.webView == null) {
        this.webView = RenleraWebView(context)
      }
      // The loaded flag is read before the callback is replaced; if the SDK is already loaded, the
      // new callback runs immediately, otherwise it is only stored on the webview.
      val isSdkLoaded = this.webView?.sdkLoaded ?: false
      this.webView?.onSdkLoaded = OnSdkLoaded(visitorId, visitorProperties, hooks, channelId, initOptions)
      if (isSdkLoaded) {
        this.webView?.onSdkLoaded?.invoke()
      }
    } catch (e: Exception) {
      // Errors are reported and swallowed, so initSdk never throws to the caller.
      report("Command", "error while calling initSdk", e, 8)
    }
  }

  @Keep
  @Synchronized
  fun closeSdk() {
    sendCommand("'close'")
    // The view evaluates the posted close command first, then is destroyed on the main thread.
    this.webView?.let { Handler(Looper.getMainLooper()).post(it::destroy) }
    // After this, commands are dropped until initSdk or initSdkWithContextOnly creates a new
    // webview.
    this.webView = null
  }

  @Keep
  @Synchronized
  fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any?>? = null) {
    // A null properties map is sent as an empty JSON object {}.
    val visitorProperties = properties ?: emptyMap<String, Any?>()
    val visitorPropertiesString = JSONObject(visitorProperties).toString()
    sendCommand("'identity', ${JSONObject.quote(uniqueVisitorId)}, $visitorPropertiesString")
  }

  @Keep
  @Synchronized
  fun resetIdentity() {
    sendCommand("'identity.reset'")
  }

  @Keep
  @Synchronized
  fun setVisitorProperties(visitorProperties: HashMap<String, Any?>) {
    val visitorPropertiesString = JSONObject(visitorProperties).toString()
    sendCommand("'identity.properties', $visitorPropertiesString")
  }

  @Keep
  @Synchronized
  fun assignGroup(type: String? = null, name: String, properties: HashMap<String, Any?>? = null) {
    val groupProperties = properties ?: emptyMap<String, Any?>()
    // A null type is sent as the bare literal null, while a non-null type is sent as a quoted
    // string.
    val typeString = if (type == null) "null" else JSONObject.quote(type)
    val groupPropertiesString = JSONObject(groupProperties).toString()
    sendCommand("'identity.group.assign', $typeString, ${JSONObject.quote(name)}, $groupPropertiesString")
  }

  @Keep
  @Synchronized
  fun unassignGroup(type: String? = null, name: String, properties: HashMap<String, Any?>? = null) {
    val groupProperties = properties ?: emptyMap<String, Any?>()
    val typeString = if (type == null) "null" else JSONObject.quote(type)
    val groupPropertiesString = JSONObject(groupProperties).toString()
    sendCommand("'identity.group.unassign', $typeString, ${JSONObject.quote(name)}, $groupPropertiesString")
  }

  @Keep
  @Synchronized
  fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
    val eventProperties = trackingEventProperties ?: emptyMap<String, Any?>()
    val eventPropertiesString = JSONObject(eventProperties).toString()
    sendCommand("'event.track', ${JSONObject.quote(name)}, $eventPropertiesString")
  }

  @Keep
  @Synchronized
  fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
    val eventProperties = trackingEventProperties ?: emptyMap<String, Any?>()
    val eventPropertiesString = JSONObject(eventProperties).toString()
    // Each screen call first re-sends the client config with only this screen name; this step is
    // skipped if no channel has been stored.
    this.channelId?.let { sendClientConfig(it, customScreens = listOf(name)) }
    sendCommand("'event.screen', ${JSONObject.quote(name)}, $eventPropertiesString")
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
    val options = hashMapOf<String, Any?>(
      "allow_multiple_responses" to allowMultipleResponses,
      "hidden_fields" to hiddenFields,
      "ignore_survey_status" to ignoreSurveyStatus,
    )
    // If webView is null, the hook is not stored anywhere, but its generated id is still sent, and
    // that command is then dropped by sendCommand.
    hooks?.let {
      // each hook is registered in the webview under a generated id, only the id is sent
      val generatedHooks = hashMapOf<String, Any?>()
      for ((key, hook) in it) {
        if (key == "version") {
          generatedHooks[key] = hook as String?
          continue
        }
        val hookId = UUID.randomUUID().toString()
        webView?.hooksRegistry?.put(hookId, hook)
        generatedHooks[key] = hookId
      }
      options["hooks"] = generatedHooks
    }
    val optionsString = JSONObject(options).toString()
    sendCommand("'survey.start', ${JSONObject.quote(surveyId)}, $optionsString")
  }

  @Deprecated("Use startSurvey method", level = DeprecationLevel.WARNING)
  @Keep
  @Synchronized
  fun startSurveyFromNotification(surveyId: String?) {
    // A null survey id is ignored silently.
    if (surveyId == null) return
    // It is not recommended to use this function to trigger survey. Please use startSurvey method.
    startSurvey(surveyId, true, null, true)
  }

  @Keep
  @Synchronized
  fun debug() {
    sendCommand("'debug'")
  }

  @Keep
  @Synchronized
  fun debugTargeting() {
    sendCommand("'targeting.debug'")
  }
}
