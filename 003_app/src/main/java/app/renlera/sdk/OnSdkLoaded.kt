/*
 * Builds and sends the init command for a channel once the webview's SDK is ready. Renlera.initSdk
 * stores an instance as the webview's onSdkLoaded callback, or invokes it at once if the SDK is
 * already loaded. On invocation it packs identity and hook ids into a JSON options object, sends
 * the init command, and then sends the client config for the same channel.
 */
package app.renlera.sdk

import org.json.JSONObject
import java.util.UUID

class OnSdkLoaded(
  private val visitorId: String?,
  private val visitorProperties: HashMap<String, Any?>?,
  private val hooks: HashMap<String, Any?>?,
  private val channelId: String,
  private val initOptions: InitOptions
) : () -> Unit {

  private fun sendInit() {
    val sdkOptions = hashMapOf<String, Any?>()
    // Because && binds tighter than ||, identity is added when an id exists or when the properties
    // are non-empty; a null id with an empty map adds no identity key.
    if (visitorId != null || visitorProperties != null && visitorProperties.isNotEmpty()) {
      sdkOptions["identity"] =
        hashMapOf<String, Any?>("id" to visitorId, "properties" to visitorProperties)
    }
    hooks?.let {
      // each hook is registered in the webview under a generated id, only the id is sent
      val generatedHooks = hashMapOf<String, Any?>()
      for ((key, hook) in it) {
        // The version entry is copied as a plain value rather than registered, and the cast throws
        // ClassCastException if it is a non-String value.
        if (key == "version") {
          generatedHooks[key] = hook as String?
          continue
        }
        val hookId = UUID.randomUUID().toString()
        Renlera.webView?.hooksRegistry?.put(hookId, hook)
        generatedHooks[key] = hookId
      }
      sdkOptions["hooks"] = generatedHooks
    }
    val sdkOptionsString = JSONObject(sdkOptions).toString()
    // Init is sent before the client config, so both go out in this order for the same channel.
    Renlera.sendCommand("'init', ${JSONObject.quote(channelId)}, ${sdkOptionsString}")
    Renlera.sendClientConfig(channelId = channelId, initOptions = initOptions)
  }

  override fun invoke() {
    sendInit()
  }
}
