// Stand-in for the device, shared by the start and the tests: under Robolectric it starts and
// stops the services the app asked for, and saves screenshots into the media store as a phone does.
package start

import android.app.Application
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.example.snapshotpro.ScreenshotWatcherService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    val services = HashMap<Class<*>, ServiceController<out Service>>()

    // Starts each service the app asked to start and stops each it asked to stop.
    fun runServiceRequests() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // Unlike Android, which starts a requested service itself, a request here waits until
            // this loop runs.
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.startCommand(0, 1)
            println("service started: ${type.simpleName}")
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            val type = Class.forName(intent.component!!.className)
            services.remove(type)?.destroy()
            println("service stopped: ${type.simpleName}")
        }
    }

    // The device saves an image (a screenshot, unless told otherwise) into folder, with the given app (installed
    // with that label) just come to the front, then runs past the watcher's delay.
    fun saveScreenshot(
        name: String,
        packageName: String? = null,
        label: String? = null,
        ageSeconds: Long = 0,
        folder: String = "Pictures/Screenshots/"
    ): Uri {
        val now = System.currentTimeMillis()
        if (packageName != null) {
            shadowOf(app.packageManager).installPackage(PackageInfo().also {
                it.packageName = packageName
                it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
            })
            val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // A phone logs this event when the app's activity resumes; here it is added one second
            // before the save.
            shadowOf(usage).addEvent(packageName, now - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, folder)
        }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // Robolectric's store dates each row at its insert.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000 - ageSeconds)
        app.contentResolver.update(uri, values, null, null)
        app.contentResolver.openOutputStream(uri)!!.use {
            // A 2x2 PNG, where a phone saves the screen's contents.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        app.contentResolver.notifyChange(uri, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenshotWatcherService.SCAN_DELAY_MS))
        return uri
    }
}
