/*
 * Reads the host app's own manifest data through PackageManager, choosing the API 33+ flag-object
 * overloads or the older int-flag ones by SDK level. getPlatform reads application meta-data and
 * sends a package lookup failure to RemoteLogger instead of throwing. getActivityNames builds on
 * getPackageInfoCompat, which catches nothing.
 */
package app.renlera.sdk2

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Utility class to access to application package Info safely
 */
object PackageInfoReader {
    /**
     * Returns the "app.renlera.sdk.PLATFORM" manifest meta-data string. Returns null when the
     * package lookup fails or the key is absent.
     */
    fun getPlatform(context: Context?): String? {
        var applicationInfo: ApplicationInfo? = null
        try {
            // Android 13 (TIRAMISU) and later take a flags object; older levels take the int
            // overload.
            applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // logError posts on a new thread, so this returns at once and applicationInfo stays
            // null.
            RemoteLogger.logError("Command", "error while calling getPlatform", e)
        }

        // A missing meta-data bundle or key gives null.
        return applicationInfo?.metaData?.getString("app.renlera.sdk.PLATFORM")
    }

    fun getActivityNames(context: Context?): List<String> {
        // A null context gives an empty list without querying PackageManager.
        if (context == null) {
            return emptyList()
        }

        val packageManager = context.packageManager
        val packageName = context.packageName

        val activityNames = getPackageInfoCompat(
            packageManager,
            packageName,
            PackageManager.GET_ACTIVITIES
        ).activities.map { it.name }

        return activityNames
    }

    fun getPackageInfoCompat(manager: PackageManager, packageName: String, flags: Int): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The int flags are widened to Long with the same bits.
            manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            manager.getPackageInfo(packageName, flags)
        }
    }
}
