// Stand-in for Flutter's FlutterActivity (no registry serves the Flutter embedding): it creates
// the engine, hands key events to the Dart side first and ends the platform views on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.ProcessLifecycleOwner
import io.flutter.embedding.engine.FlutterEngine
import screenshot.ScreenshotMoverTask

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set
    private var redispatched: KeyEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProcessLifecycleOwner.attach(application)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here, while Flutter's default registers the app's generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    // A key the Dart side leaves unhandled comes back to Android's own handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event === redispatched) return super.dispatchKeyEvent(event)
        flutterEngine.keyEventChannel.sendKeyEvent(event) { handled ->
            if (!handled) {
                redispatched = event
                dispatchKeyEvent(event)
                redispatched = null
            }
        }
        return true
    }

    override fun onDestroy() {
        Handler(Looper.getMainLooper()).post(ScreenshotMoverTask(3, flutterEngine.platformViewsController))
        super.onDestroy()
    }
}
