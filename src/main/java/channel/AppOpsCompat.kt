/*
 * Returns the usage-stats app-op mode for a uid and package, such as MODE_ALLOWED, without
 * throwing.
 */
package channel

import android.app.AppOpsManager

object AppOpsCompat {
    // From Q the check is unsafeCheckOpNoThrow; checkOpNoThrow is deprecated there.
    @JvmStatic
    fun checkUsageStatsOp(appOps: AppOpsManager, uid: Int, packageName: String): Int =
        appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName)
}
