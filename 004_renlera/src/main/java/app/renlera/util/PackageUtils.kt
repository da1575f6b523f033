/*
 * Reads package data for the running app through PackageManager: a platform string from the
 * application meta-data, the names of the declared activities, and package info fetched with
 * whichever getPackageInfo overload suits the device's API level. getPlatform and getActivityNames
 * accept a nullable context and fall back to null or an empty list when it is missing.
 */
package app.renlera.util

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

internal object PackageUtils {
    /**
     * Returns null when the context is null, when the package lookup fails (which is reported
     * remotely), or when the app has no meta-data bundle; otherwise it returns the string stored
     * under the key, which can itself be null.
     */
    fun getPlatform(context: Context?): String? {
        var ai: ApplicationInfo? = null
        try {
            ai = context?.packageManager
                ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            RemoteLogger.logError("Command", "error while calling getPlatform", e)
        }
        val platform: String?
        if (ai == null || ai.metaData == null) {
            platform = null
        } else {
            platform = ai.metaData.getString("app.renlera.sdk.PLATFORM")
            // try to get metadata like this: 'app.renlera.sdk.PLATFORM'
        }
        return platform
    }

    fun getActivityNames(context: Context?): List<String> {
        if (context == null) {
            return emptyList()
        }

        val pm = context.packageManager

        // Exceptions from getPackageInfo are not caught in this method and reach the caller.
        val activities: Array<ActivityInfo> =
            getPackageInfo(pm, context.packageName, PackageManager.GET_ACTIVITIES).activities
        val activityNames: MutableList<String> = ArrayList<String>(activities.size)

        for (activity in activities) {
            activityNames.add(activity.name)
        }

        return activityNames
    }

    fun getPackageInfo(pm: PackageManager, packageName: String, flags: Int): PackageInfo {
        // From API 33 the int flags are widened to a long and wrapped in PackageInfoFlags; older
        // levels take the plain int overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        }
        @Suppress("DEPRECATION") return pm.getPackageInfo(packageName, flags)
    }
}
