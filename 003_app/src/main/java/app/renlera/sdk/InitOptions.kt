package app.renlera.sdk

import androidx.annotation.Keep

/**
 * Kept from code shrinking so the class and its constructor survive minification.
 */
@Keep
public data class InitOptions constructor(
 @Deprecated(message = "isFullscreenMode is deprecated, as being no-op") val isFullscreenMode: Boolean = false,
 val automaticScreenDetection: Boolean = false
)
