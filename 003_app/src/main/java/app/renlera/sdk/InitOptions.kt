/*
 * Holds two boolean start-up flags, both off by default, one deprecated.
 */
package app.renlera.sdk

import androidx.annotation.Keep

@Keep
data class InitOptions(
 @Deprecated(message = "isFullscreenMode is deprecated, as being no-op") val isFullscreenMode: Boolean = false,
 val automaticScreenDetection: Boolean = false
)
