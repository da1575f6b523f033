package app.renlera.internal

import androidx.annotation.Keep

/**
 * Options of initSdk; with registerScreens the app's activities are sent as registered screens.
 */
@Keep
data class InitOptions(
    val registerScreens: Boolean = false,
)
