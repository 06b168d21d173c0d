/*
 * Runs the screenshot watcher end to end: the channel asks for the service, Device starts it, and
 * each save is followed by an idle past the scan delay. Copies are read back by their
 * RELATIVE_PATH under Pictures/SnapshotPro/, together with IS_PENDING.
 */
package com.example.snapshotpro

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import start.Device

@RunWith(RobolectricTestRunner::class)
class WatcherTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val resolver = activity.contentResolver
    private val device = Device()

    private fun call(method: String) = activity.flutterEngine.invokeFromDart(MainActivity.CHANNEL, method)

    // The rows in the app folder's sub-folder for app, with their pending flag.
    private fun copies(app: String): List<Pair<Uri, Int>> {
        val copies = ArrayList<Pair<Uri, Int>>()
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING),
            "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
            arrayOf("Pictures/SnapshotPro/$app/"),
            null
        )!!.use {
            while (it.moveToNext()) {
                // The row's Uri is the collection Uri with its _ID appended, as the media store
                // builds item Uris.
                copies += Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getString(0)) to it.getInt(1)
            }
        }
        return copies
    }

    private fun bytes(uri: Uri) = resolver.openInputStream(uri)!!.use { it.readBytes() }

    @Before
    fun startWatcher() {
        // The channel call only records a start request; the service exists once Device runs the
        // requests.
        call("startWatcherService")
        device.runServiceRequests()
    }

    @Test
    fun newScreenshotIsCopiedIntoTheFolderOfTheAppInFront() {
        val service = device.services[ScreenshotWatcherService::class.java]!!.get()
        // onCreate has put the service in the foreground with its notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val shot = device.saveScreenshot("Screenshot_1.png", "com.example.maps", "Maps")

        val (copy, pending) = copies("Maps").single()
        // IS_PENDING 0 means the copy is finished and visible to other queries.
        assertEquals(0, pending)
        assertArrayEquals(bytes(shot), bytes(copy))
        val groups = call("getCategorizedShots").value as List<*>
        // The original in Pictures/Screenshots has no app folder, so the Maps copy forms the only
        // group.
        assertEquals("Maps", (groups.single() as Map<*, *>)["appName"])
    }

    @Test
    fun stopWatcherServiceStopsWatching() {
        call("stopWatcherService")
        device.runServiceRequests()
        assertTrue(device.services.isEmpty())

        device.saveScreenshot("Screenshot_1.png", "com.example.maps", "Maps")
        // With the service destroyed no observer is registered, so the new shot stays where it was
        // saved.
        assertTrue(copies("Maps").isEmpty())
    }

    @Test
    fun aMovedShotIsNotCopiedAgain() {
        val shot = device.saveScreenshot("Screenshot_1.png", "com.example.maps", "Maps")
        // This sends a second change for the same row, then idles 2 s, long enough for another
        // scan after the 1 s delay.
        resolver.notifyChange(shot, null)
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(1, copies("Maps").size)
    }

    @Test
    fun otherImagesAndOldScreenshotsAreLeftAlone() {
        // IMG_1 in DCIM/Camera is not a screenshot and Screenshot_2 is dated 40 s back, so only
        // Screenshot_3 gets copied.
        device.saveScreenshot("IMG_1.png", "com.example.maps", "Maps", folder = "DCIM/Camera/")
        device.saveScreenshot("Screenshot_2.png", "com.example.maps", "Maps", ageSeconds = 40)
        device.saveScreenshot("Screenshot_3.png", "com.example.maps", "Maps")
        assertEquals(1, copies("Maps").size)
    }

    @Test
    fun folderNameIsUnknownWithNoAppInFrontAndHasUnsafeCharactersReplaced() {
        // No package means no app came to the front, so the folder is Unknown.
        device.saveScreenshot("Screenshot_1.png")
        assertEquals(1, copies("Unknown").size)
        device.saveScreenshot("Screenshot_2.png", "com.example.notes", "A/B: C")
        // '/' and ':' each become '_' while the space stays, so A/B: C gives A_B_ C.
        assertEquals(1, copies("A_B_ C").size)
    }

    @Test
    fun beforeQTheScreenshotIsMovedOnDisk() {
        // Forcing SDK_INT to 28 makes the app take its pre-Q path for this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val shot = device.saveScreenshot("Screenshot_1.png", "com.example.maps", "Maps")
        val original = resolver.query(shot, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); File(it.getString(0)) }

        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val moved = File(pictures, "SnapshotPro/Maps/Screenshot_1.png")
        // The move leaves nothing at the old DATA path and hands the new file to the media
        // scanner.
        assertTrue(moved.exists())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.absolutePath))
        assertFalse(original.exists())
    }
}
