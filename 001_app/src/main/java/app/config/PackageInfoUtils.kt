/*
 * Fetches package info through the long-flags overload on Android 13 (TIRAMISU) and later, and
 * through the deprecated int-flags overload on older versions.
 */
package app.config

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

fun getPackageInfoCompat(manager: PackageManager, packageName: String, flags: Int): PackageInfo {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    manager.getPackageInfo(
      packageName,
      PackageManager.PackageInfoFlags.of(flags.toLong())
    )
  } else {
    @Suppress("DEPRECATION")
    manager.getPackageInfo(packageName, flags)
  }
}
