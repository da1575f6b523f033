/*
 * Extension functions on a nullable Context read the app's own package info. On API 33 and later
 * they call the PackageInfoFlags overload, and on earlier versions the int-flag form. A null
 * receiver returns null or an empty list instead of throwing.
 */
package app.support

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

@Suppress("unused")
fun Context?.getAppVersion(): String? {
    val context = this ?: return null
    val packageManager = context.packageManager ?: return null

    @Suppress("DEPRECATION")
    val packageInfo = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> packageManager.getPackageInfo(
            context.packageName, PackageManager.PackageInfoFlags.of(0)
        )
        else -> packageManager.getPackageInfo(context.packageName, 0)
    }

    return packageInfo?.versionName
}

fun Context?.getActivityNames(): List<String> {
    val context = this ?: return emptyList()
    val packageManager = context.packageManager
    @Suppress("DEPRECATION")
    val packageInfo = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> packageManager.getPackageInfo(
            context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
        )
        else -> packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
    }

    // Each name is the fully qualified class name of an activity declared in the manifest.
    return packageInfo.activities.map { it.name }
}
