package app.renlera.internal

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

internal object PackageInfoHelper {
    /**
     * API 33 replaced the int-flags overload with PackageInfoFlags; both take the same bits.
     */
    fun getPackageInfo(manager: PackageManager, packageName: String, flags: Int): PackageInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // toLong sign-extends, so a negative Int flag value also sets the upper 32 bits of the
            // Long.
            return manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        }
        @Suppress("DEPRECATION") return manager.getPackageInfo(packageName, flags)
    }
}
