/*
 * Starts a service as a foreground service, which Context.startForegroundService allows from API
 * level 26.
 */
package compat

import android.content.Context
import android.content.Intent

object ServiceStarter {
    // The started service must call startForeground promptly.
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
