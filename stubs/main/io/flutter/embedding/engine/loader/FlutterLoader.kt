// Stand-ins for Flutter's FlutterLoader and FlutterJNI (no registry serves them): starting the
// loader posts its init task, which warms up the default font manager.
package io.flutter.embedding.engine.loader

import android.os.Handler
import android.os.Looper
import android.util.Log
import loading.LoaderInitTask
import screenshot.ScreenshotMoverTask

class FlutterLoader {
    val flutterJni = FlutterJNI()

    /**
     * Takes no Context, unlike Flutter's startInitialization(Context).
     */
    fun startInitialization() {
        Handler(Looper.getMainLooper()).post(ScreenshotMoverTask(1, LoaderInitTask(this)))
    }
}

class FlutterJNI {
    var fontManagerWarm = false

    fun prefetchDefaultFontManager() {
        fontManagerWarm = true
        Log.i("FlutterJNI", "Default font manager is warm")
    }
}
