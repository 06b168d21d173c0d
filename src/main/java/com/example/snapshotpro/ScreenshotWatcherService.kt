/*
 * Keeps a foreground service alive with a low-importance notification. It listens for image
 * changes on external storage and posts a ScreenshotMoverTask (kind 0, given this service) on the
 * main thread after SCAN_DELAY_MS. The observer and that task share scanPending and movedIds
 * through the service. Nothing in this class clears scanPending, so once it is set, later changes
 * post nothing until other code resets it. onDestroy undoes onCreate by removing the observer and
 * any scan still waiting.
 */
package com.example.snapshotpro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import screenshot.ScreenshotMoverTask

// Watches the media store while it runs in the foreground; each burst of changes schedules one
// scan for a new screenshot.
class ScreenshotWatcherService : Service() {
    /**
     * Set by the observer before it posts a scan, so that a burst of changes queues only one task.
     */
    @JvmField var scanPending = false
    /**
     * Kept on the service, which the scan task receives, so it lives exactly as long as the
     * service does.
     */
    @JvmField val movedIds = ArrayDeque<Long>()

    /**
     * The main looper delivers observer callbacks and runs the scan on one thread, so scanPending
     * is read and written without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val scan = ScreenshotMoverTask(0, this)
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            if (!scanPending) {
                scanPending = true
                // The 1000 ms wait lets the insert, the date update and the byte write of one save
                // arrive as a single scan.
                handler.postDelayed(scan, SCAN_DELAY_MS)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Screenshot watcher", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Sorting new screenshots by app")
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // Passing true also reports changes to single item Uris under the collection, such as the
        // one a save notifies.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        // Drops a scan still waiting, so none runs on a destroyed service.
        handler.removeCallbacks(scan)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val SCAN_DELAY_MS = 1000L
        private const val CHANNEL_ID = "screenshot_watcher"
        private const val NOTIFICATION_ID = 1
    }
}
