/*
 * Helper that always throws; its Nothing type fits any return type.
 */
@file:JvmName("RenleraInitProviderKt")

package app.renlera.sdk

import androidx.annotation.Keep

@Keep
fun unsupported(errorMessage: String?): Nothing =
    throw UnsupportedOperationException(errorMessage)
