// Stand-in for Flutter's KeyEventChannel (no registry serves it): it sends each key event to the
// Dart side as JSON and hands the Dart side's reply to the app's handler.
package io.flutter.embedding.engine.systemchannels

import android.view.KeyEvent
import channel.ScreenshotChannelHandler
import keyboard.KeyEventCallback
import org.json.JSONObject

class KeyEventChannel {
    // Plays the Dart side: its reply to a key event message; unset, it replies null.
    var dartSide: (JSONObject) -> Any? = { null }

    fun sendKeyEvent(event: KeyEvent, callback: KeyEventCallback) {
        // Flutter's message also holds scan code, meta state and flags; this one holds only type
        // and keyCode.
        val message = JSONObject()
            .put("type", if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown")
            .put("keyCode", event.keyCode)
        ScreenshotChannelHandler(ScreenshotChannelHandler(callback)).onMessage(dartSide(message))
    }
}
