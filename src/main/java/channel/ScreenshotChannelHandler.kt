/*
 * Dispatches named method calls to Android actions: starting and stopping the screenshot watcher
 * service, reporting the SnapshotPro pictures folder, listing the images already filed there
 * grouped by app, and checking or opening usage-access permission. Each branch that runs to
 * completion ends with one call on the MethodResult. A separate message path reads a JSON reply
 * with a "handled" flag and passes it on to a KeyEventCallback.
 */
package channel

import compat.ServiceStarter
import keyboard.KeyEventCallback
import messaging.MessageHandler
import messaging.MethodCallHandler
import paths.MediaPaths
import results.MethodResult
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import com.example.snapshotpro.MainActivity
import com.example.snapshotpro.ScreenshotWatcherService
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Both entry points read the one untyped activity field and cast it differently. onMethodCall
 * needs a MainActivity. onMessage needs another ScreenshotChannelHandler whose own activity is the
 * KeyEventCallback. An instance therefore works for only one of the two roles.
 */
class ScreenshotChannelHandler(@JvmField val activity: Any) :
    MethodCallHandler,
    MessageHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // The cast runs before dispatch, so even an unknown method name throws if activity is not
        // a MainActivity.
        val mainActivity = activity as MainActivity
        when (call.method) {
            "startWatcherService" -> {
                val intent = Intent(mainActivity, ScreenshotWatcherService::class.java)
                // From Android O a service started this way must go through the foreground-start
                // route; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.startForegroundService(mainActivity, intent)
                } else {
                    mainActivity.startService(intent)
                }
                // Success is reported as soon as the start is requested; it does not wait for the
                // service to come up.
                result.success(null)
            }

            "stopWatcherService" -> {
                val intent = Intent(mainActivity, ScreenshotWatcherService::class.java)
                mainActivity.stopService(intent)
                // stopService on a service that is not running just returns false, and success is
                // still reported.
                result.success(null)
            }

            "getBaseDirectory" -> {
                val base = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
                // Only the path is returned; the folder is not created or checked here.
                val folder = File(base, "SnapshotPro")
                result.success(folder.absolutePath)
            }

            "getCategorizedShots" -> {
                // 1) Build the MediaStore query for the SnapshotPro folder
                val projection = mutableListOf(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED
                )
                // RELATIVE_PATH exists only from Android Q, while before Q the location is in the
                // DATA column, so the projection and the filter both switch on the version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection += MediaStore.Images.Media.RELATIVE_PATH
                } else {
                    projection += MediaStore.Images.Media.DATA
                }

                val selection: String
                val selectionArgs: Array<String>
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    selection = "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
                    // Example: "Pictures/SnapshotPro/%" matches a RELATIVE_PATH of
                    // "Pictures/SnapshotPro/Chrome/", and the pre-Q pattern
                    // "%/Pictures/SnapshotPro/%" matches
                    // "/storage/emulated/0/Pictures/SnapshotPro/Chrome/a.png".
                    selectionArgs = arrayOf("${Environment.DIRECTORY_PICTURES}/SnapshotPro/%")
                } else {
                    selection = "${MediaStore.Images.Media.DATA} LIKE ?"
                    selectionArgs = arrayOf("%/${Environment.DIRECTORY_PICTURES}/SnapshotPro/%")
                }

                // 2) Use a map to preserve insertion order
                val grouped = LinkedHashMap<String, MutableList<Any>>()

                // Rows come newest first by DATE_ADDED, and the map keeps insertion order. Groups
                // are therefore ordered by each app's newest shot, and each group's shots stay
                // newest first. A null cursor leaves the map empty, so an empty list is returned.
                mainActivity.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection.toTypedArray(),
                    selection,
                    selectionArgs,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )?.use { cursor ->
                    val colName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    val colDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                    val colRel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH) else -1
                    val colData = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA) else -1

                    while (cursor.moveToNext()) {
                        val displayName = cursor.getString(colName).orEmpty()
                        val dateAdded = cursor.getLong(colDate)

                        // 3) Reconstruct the sub-folder vs appName
                        val relativePath = if (colRel >= 0) cursor.getString(colRel) else null
                        val dataPath = if (colData >= 0) cursor.getString(colData) else null

                        // Determine appName or skip
                        val appName = MediaPaths.appNameFromPaths(relativePath, dataPath) ?: continue

                        // Resolve absolute path:
                        var absPath: String? = null
                        // 3a) Pre‐Q: use the DATA column
                        if (!dataPath.isNullOrBlank()) {
                            // Before Q, DATA is already the absolute path and is used as is.
                            absPath = dataPath
                        }
                        // 3b) Q+: no DATA column → build it from RELATIVE_PATH + DISPLAY_NAME
                        if (absPath.isNullOrBlank() && !relativePath.isNullOrBlank()) {
                            // RELATIVE_PATH and DISPLAY_NAME are joined with no separator, so the
                            // path is right only when RELATIVE_PATH ends in "/". For example,
                            // "Pictures/SnapshotPro/Chrome/" + "a.png" under the storage root
                            // gives "<root>/Pictures/SnapshotPro/Chrome/a.png".
                            absPath = File(
                                Environment.getExternalStorageDirectory().absolutePath,
                                "$relativePath$displayName"
                            ).absolutePath
                        }
                        // A row with neither column set is dropped, even though its app name was
                        // already resolved.
                        if (absPath == null) continue

                        // 4) Group under appName in a LinkedHashMap
                        val shotMap = hashMapOf("path" to absPath, "dateAdded" to dateAdded, "displayName" to displayName)
                        // Each shot carries path, dateAdded in MediaStore seconds, and
                        // displayName. getOrPut creates a group's list on the first shot seen for
                        // that app.
                        grouped.getOrPut(appName) { mutableListOf() }.add(shotMap)
                    }
                }

                // 5) Convert into a List of { appName, shots } maps
                val shotsList = ArrayList<Any>(grouped.size)
                for ((app, shots) in grouped) {
                    // The output is a list of maps, one per app, each holding that app's name and
                    // its list of shot maps.
                    shotsList += hashMapOf(
                        "appName" to app,
                        "shots" to shots
                    )
                }

                result.success(shotsList)
            }

            "hasUsageAccess" -> {
                val appOps = mainActivity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // From Q the check goes through AppOpsCompat. Earlier versions call
                // checkOpNoThrow, which returns a mode instead of throwing.
                val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppOpsCompat.checkUsageStatsOp(
                        appOps,
                        Process.myUid(),
                        mainActivity.packageName
                    )
                } else {
                    appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(),
                        mainActivity.packageName
                    )
                }
                // Only MODE_ALLOWED counts; MODE_DEFAULT, ignored and errored modes all report
                // false.
                result.success(mode == AppOpsManager.MODE_ALLOWED)
            }

            "openUsageAccessSettings" -> {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                // NEW_TASK lets the settings screen start as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mainActivity.startActivity(intent)
                // Success only means the screen was launched; whether access was then granted must
                // be checked again with hasUsageAccess.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // Key event reply: the wrapped handler holds the callback to notify.
    override fun onMessage(message: Any?) {
        val handler = activity as ScreenshotChannelHandler
        // Stays false when the message is null, or when the JSON lacks a boolean "handled", since
        // getBoolean throws JSONException in that case.
        var handled = false
        try {
            if (message != null) {
                val json = message as JSONObject
                handled = json.getBoolean("handled")
            }
        } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
        }
        (handler.activity as KeyEventCallback).onKeyEventHandled(handled)
    }
}
