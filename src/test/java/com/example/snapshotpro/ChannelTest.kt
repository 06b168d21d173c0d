/*
 * Checks the method channel from the Dart side's seat: each test sends a method name through the
 * engine's invokeFromDart and reads the Reply's value or implemented flag. The cases are the base
 * directory, the grouping of stored shots, the usage-access app op, the settings screen and an
 * unknown name. A last test calls MediaPaths.appNameFromPaths directly.
 */
package com.example.snapshotpro

import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paths.MediaPaths

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, brought to
     * resumed by setup().
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String) = activity.flutterEngine.invokeFromDart(MainActivity.CHANNEL, method)

    /**
     * Inserts first and sets DATE_ADDED with a later update, since Robolectric's store dates each
     * row at its insert.
     */
    private fun insert(name: String, relativePath: String, dateAdded: Long) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        }
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded)
        activity.contentResolver.update(uri, values, null, null)
    }

    @Test
    fun getBaseDirectoryIsTheAppFolderUnderPictures() {
        assertTrue((call("getBaseDirectory").value as String).endsWith("/Pictures/SnapshotPro"))
    }

    @Test
    fun getCategorizedShotsGroupsByAppNewestFirst() {
        // With no rows the reply is an empty list rather than null, and the test expects the store
        // to start empty.
        assertEquals(emptyList<Any>(), call("getCategorizedShots").value)
        insert("a.png", "Pictures/SnapshotPro/Chrome/", 100)
        insert("b.png", "Pictures/SnapshotPro/Maps/", 200)
        insert("c.png", "Pictures/SnapshotPro/Chrome/", 300)
        // d.png sits directly in SnapshotPro and e.png outside it; neither has an app name, so
        // neither forms a group.
        insert("d.png", "Pictures/SnapshotPro/", 400)
        insert("e.png", "Pictures/Screenshots/", 500)

        val groups = (call("getCategorizedShots").value as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("Chrome", "Maps"), groups.map { it["appName"] })
        val chrome = (groups[0]["shots"] as List<*>).map { it as Map<*, *> }
        // Within a group the newest comes first: 300 before 100.
        assertEquals(listOf("c.png", "a.png"), chrome.map { it["displayName"] })
        assertEquals(listOf(300L, 100L), chrome.map { it["dateAdded"] })
        // The path ends in the relative path plus the display name.
        assertTrue((chrome[0]["path"] as String).endsWith("/Pictures/SnapshotPro/Chrome/c.png"))
    }

    @Test
    fun hasUsageAccessOnlyWhenTheAppOpIsAllowed() {
        assertEquals(true, call("hasUsageAccess").value)
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Setting the op to ignored for this uid and package must turn the reply to false.
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED
        )
        assertEquals(false, call("hasUsageAccess").value)
    }

    @Test
    fun openUsageAccessSettingsStartsTheSystemScreen() {
        call("openUsageAccessSettings")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A name the handler does not know gets notImplemented, which clears implemented.
        assertFalse(call("nothingLikeThis").implemented)
    }

    @Test
    fun appNameIsTheFirstFolderBelowTheAppFolder() {
        assertEquals("Chrome", MediaPaths.appNameFromPaths("Pictures/SnapshotPro/Chrome/", null))
        assertEquals("Maps", MediaPaths.appNameFromPaths(null, "/storage/emulated/0/Pictures/SnapshotPro/Maps/a.png"))
        // A slash right after SnapshotPro leaves no folder name, so the result is null.
        assertNull(MediaPaths.appNameFromPaths("Pictures/SnapshotPro/", null))
        assertNull(MediaPaths.appNameFromPaths(null, "/storage/emulated/0/Pictures/SnapshotPro/a.png"))
        assertNull(MediaPaths.appNameFromPaths("Pictures/Screenshots/", null))
    }
}
