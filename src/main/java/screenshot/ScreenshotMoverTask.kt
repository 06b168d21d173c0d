/*
 * Runs one of several deferred jobs chosen by kind, each casting target to the type that job
 * needs. Kind 0 scans the newest MediaStore images and picks the first recent screenshot outside
 * the SnapshotPro folder that has not been handled. It then finds which app was in the foreground
 * from usage events and files the image under Pictures/SnapshotPro/<app>/: on Q and later it makes
 * a copy through MediaStore, and before Q it copies then deletes the file. Kind 0 shares the
 * service's movedIds list and scanPending flag. The other kinds warm a font manager, send delayed
 * pause/stop lifecycle events, or detach platform views.
 */
package screenshot

import files.FileCopier
import loading.LoaderInitTask
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.snapshotpro.ScreenshotWatcherService
import io.flutter.plugin.platform.PlatformViewsController
import java.io.File
import java.util.Locale

// Runnable shared by several deferred tasks, selected by kind.
class ScreenshotMoverTask(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {
    /**
     * target must be of the type its kind casts to; otherwise run throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val service = target as ScreenshotWatcherService
                // Cleared first, so the flag is already false while this scan runs and on every
                // early return below.
                service.scanPending = false

                // Holds ids already moved. It is checked to skip repeats and appended to only
                // after a move succeeds.
                val tracker = service.movedIds

                // 1) Detect new screenshots among the latest images
                val projection = mutableListOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DATE_ADDED
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection += MediaStore.Images.Media.RELATIVE_PATH
                } else {
                    projection += MediaStore.Images.Media.DATA
                }
                val screenshots = ArrayList<ScreenshotEntry>()
                // There is no selection, so every external image is queried newest first. Only the
                // first 25 rows are read, so a screenshot behind 25 newer images is not seen.
                service.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection.toTypedArray(),
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )?.use { cursor ->
                    val colId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val colName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    val colMime = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                    val colDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                    val colRel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH) else -1
                    val colData = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) else -1

                    var count = 0
                    while (cursor.moveToNext() && count < 25) {
                        val id = cursor.getLong(colId)
                        val displayName = cursor.getString(colName).orEmpty()
                        val mimeType = cursor.getString(colMime)
                        val dateAdded = cursor.getLong(colDate)
                        val relativePath = if (colRel >= 0) cursor.getString(colRel) else null
                        val dataPath = if (colData >= 0) cursor.getString(colData) else null
                        val uri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id.toString()
                        )
                        screenshots += ScreenshotEntry(id, uri, displayName, mimeType, relativePath, dataPath, dateAdded)
                        count++
                    }
                }
                // DATE_ADDED is in seconds, so now is in seconds too.
                val now = System.currentTimeMillis() / 1000
                // Takes the newest entry that passes all four checks. Example: with now = 1025,
                // "Screenshot_1.png" in "Pictures/Screenshots/", added at 1000 (25 s ago) with an
                // untracked id, is chosen; one added at 990 (35 s ago) is not. If nothing matches,
                // run returns with no further work.
                val toProcess = screenshots.firstOrNull { shot ->
                    val name = shot.displayName.lowercase(Locale.ROOT)
                    // Q and later rows have only relativePath, and older rows only dataPath. With
                    // neither, only the file name can mark an image as a screenshot.
                    val relative = (shot.relativePath ?: shot.dataPath ?: "").lowercase(Locale.ROOT)

                    val isScreenshot = name.contains("screenshot") ||
                            relative.contains("/screenshots") ||
                            relative.contains("screenshot")
                    // Lowercasing lets "SnapshotPro" match. This keeps images already filed here,
                    // including copies inserted on Q, from being picked up again.
                    val notInAppFolder = !relative.contains("/snapshotpro/")
                    val notProcessed = !tracker.contains(shot.id)
                    val isRecent = now - shot.dateAdded <= 30

                    isScreenshot && notInAppFolder && notProcessed && isRecent
                } ?: return

                val fileName = toProcess.displayName

                // 2) Resolve the foreground app via UsageStats
                val usm = service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val nowMillis = System.currentTimeMillis()
                // Unlike now, nowMillis is in milliseconds: the window covers the last 10 seconds
                // of events.
                val events = usm.queryEvents(nowMillis - 10_000, nowMillis)
                val event = UsageEvents.Event()
                var latestTime = 0L
                var fgPackage: String? = null
                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    // The app's own package is skipped, so its own screen is never reported as the
                    // source.
                    if (event.packageName == service.packageName) continue
                    if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
                        event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                    ) {
                        // Using >= lets a later event with an equal timestamp replace an earlier
                        // one, so the last in event order wins.
                        if (event.timeStamp >= latestTime) {
                            latestTime = event.timeStamp
                            fgPackage = event.packageName
                        }
                    }
                }
                if (fgPackage == null) {
                    Log.w("ForegroundAppResolver", "No foreground package detected in usage events.")
                }
                // Falls back to "Unknown" when no foreground event was found or the package cannot
                // be looked up.
                val appName: String = if (!fgPackage.isNullOrBlank()) {
                    try {
                        val appInfo = service.packageManager.getApplicationInfo(fgPackage, 0)
                        service.packageManager.getApplicationLabel(appInfo).toString()
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w("ForegroundAppResolver", "Package not found: $fgPackage", e)
                        "Unknown"
                    }
                } else {
                    "Unknown"
                }

                // 3) Copy/move the screenshot to SnapshotPro/<AppName>/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On this branch the original image is left in place and only a copy is made.
                    // Tracking the original id keeps it from being copied again.
                    val resolver = service.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, toProcess.mimeType ?: "image/png")
                        // Example: "My:App " becomes "My_App", and a blank label becomes
                        // "Unknown". The legacy branch applies the same rule.
                        val safeAppName = appName.trim()
                            .ifEmpty { "Unknown" }
                            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            "${Environment.DIRECTORY_PICTURES}/SnapshotPro/$safeAppName/"
                        )
                        // IS_PENDING 1 keeps the new entry hidden from other apps until the copy
                        // finishes and it is reset to 0 below.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val targetUri =
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            ?: return
                    try {
                        resolver.openInputStream(toProcess.uri).use { i ->
                            resolver.openOutputStream(targetUri).use { o ->
                                if (i == null || o == null) return
                                i.copyTo(o)
                            }
                        }
                        // Clearing values first means the update sends only IS_PENDING, leaving
                        // name and path as inserted.
                        values.clear()
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        resolver.update(targetUri, values, null, null)
                    } catch (e: Exception) {
                        Log.e("ScreenshotMover", "Failed to copy screenshot via MediaStore", e)
                        // The half-written entry is removed, and the id stays untracked so it can
                        // be retried.
                        resolver.delete(targetUri, null, null)
                        return
                    }
                } else {
                    // Needs the DATA path and an existing file; otherwise nothing is moved or
                    // tracked.
                    val originalPath = toProcess.dataPath ?: return
                    val originalFile = File(originalPath)
                    if (!originalFile.exists()) return
                    val base = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    )
                    val targetFolder =
                        File(
                            File(base, "SnapshotPro"), appName.trim()
                                .ifEmpty { "Unknown" }
                                .replace(Regex("[\\\\/:*?\"<>|]"), "_"))
                    if (!targetFolder.exists()) targetFolder.mkdirs()
                    val targetFile = File(targetFolder, fileName)
                    try {
                        FileCopier.copyFile(originalFile, targetFile)
                        // Scanning makes MediaStore index the new file, so it appears in queries
                        // such as the SnapshotPro grouping query.
                        MediaScannerConnection.scanFile(
                            service,
                            arrayOf(targetFile.absolutePath),
                            arrayOf(toProcess.mimeType),
                            null
                        )
                        // A failed delete is only logged; the shot is still tracked as moved.
                        val deleted = originalFile.delete()
                        if (!deleted) {
                            Log.w(
                                "ScreenshotMover",
                                "Could not delete original screenshot on legacy storage"
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("ScreenshotMover", "Failed to move screenshot on legacy storage", e)
                        return
                    }
                }

                // Track
                tracker.addLast(toProcess.id)
                // Caps the tracker at 60 ids: adding the 61st drops the oldest.
                if (tracker.size > 60) tracker.removeFirst()
                Log.i("ScreenshotWatcher", "Moved screenshot $fileName to $appName")
            }

            // Warm up the engine's default font manager
            1 -> (target as LoaderInitTask).loader.flutterJni.prefetchDefaultFontManager()

            // Delayed pause/stop dispatch
            2 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when no activity is resumed.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs both no started activity and a pause already sent, so stop is
                // never sent before pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            else -> (target as PlatformViewsController).setViewsAttached(false)
        }
    }
}
