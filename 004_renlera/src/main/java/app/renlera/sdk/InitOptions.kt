/*
 * Carries three boolean options, all false by default; only isDebugMode can be reassigned after
 * construction.
 */
package app.renlera.sdk

import androidx.annotation.Keep

@Keep
data class InitOptions(
    @Deprecated("isFullscreenMode is deprecated, as being no-op")
    val isFullscreenMode: Boolean = false,

    val automaticScreenDetection: Boolean = false,

    var isDebugMode: Boolean = false
)
