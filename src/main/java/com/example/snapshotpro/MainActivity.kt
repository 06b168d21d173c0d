/*
 * Routes every call on the screenshots channel to one ScreenshotChannelHandler, which holds this
 * activity and is set when the engine is configured.
 */
package com.example.snapshotpro

import channel.ScreenshotChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.setMethodCallHandler(CHANNEL, ScreenshotChannelHandler(this))
    }

    companion object {
        const val CHANNEL = "com.example.snapshotpro/screenshots"
    }
}
