/*
 * Carries mutable start-up settings: a required channelId, optional visitor and channel data, and
 * two flags that default to false.
 */
package app.renlera.sdk.init.model

import java.util.HashMap

data class InitConfig(
  var channelId: String,
  var visitorId: String? = null,
  var visitorProperties: HashMap<String, Any>? = null,
  var channelSettings: ChannelSettings? = null,
  var isFullMode: Boolean = false,
  var automaticScreenDetection: Boolean = false,
)
