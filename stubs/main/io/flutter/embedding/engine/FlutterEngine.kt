// Stand-in for Flutter's FlutterEngine (no registry serves it): it routes a call from the Dart
// side on a method channel to the handler set for that channel, and owns the loader, the key
// channel and the platform-view controller.
package io.flutter.embedding.engine

import channel.MethodCall
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.platform.PlatformViewsController
import messaging.MethodCallHandler
import results.MethodResult

class FlutterEngine {
    val loader = FlutterLoader().apply { startInitialization() }
    val keyEventChannel = KeyEventChannel()
    val platformViewsController = PlatformViewsController()
    private val handlers = HashMap<String, MethodCallHandler>()

    /**
     * Flutter gives a channel its handler through a MethodChannel on the engine's DartExecutor;
     * here a map keyed by channel name holds it.
     */
    fun setMethodCallHandler(channel: String, handler: MethodCallHandler) {
        handlers[channel] = handler
    }

    // The Dart side calls method on channel; with no handler there it is not implemented.
    fun invokeFromDart(channel: String, method: String): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method), reply) ?: reply.notImplemented()
        return reply
    }

    class Reply : MethodResult {
        var value: Any? = null
        var implemented = true

        override fun success(result: Any?) {
            value = result
        }

        override fun notImplemented() {
            implemented = false
        }
    }
}
