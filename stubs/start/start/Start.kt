// The start: stands in for the device and the Dart side. It runs the app under Robolectric and
// reads one command a line from standard input (see the README).
package start

import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import com.example.snapshotpro.MainActivity
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

fun main() {
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine
        var keyHandled = false
        // Plays the Dart side, answering each key with the handled flag from the last key command.
        engine.keyEventChannel.dartSide = { JSONObject().put("handled", keyHandled) }
        val device = Device()
        val app = device.app
        println("ready")
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "call" -> {
                    val reply = engine.invokeFromDart(MainActivity.CHANNEL, words[1])
                    println(if (reply.implemented) "reply: ${reply.value}" else "not implemented")
                }
                "shot" -> device.saveScreenshot(words[1], words.getOrNull(2), words.drop(3).joinToString(" "))
                "usage" -> shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
                    if (words[1] == "allow") AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
                )
                "key" -> {
                    keyHandled = words[2] == "handled"
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, words[1].toInt()))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, words[1].toInt()))
                }
                "background" -> controller.pause().stop()
                "foreground" -> controller.restart().resume()
                "quit" -> controller.pause().stop().destroy()
                "" -> continue
                else -> println("unknown command: ${words[0]}")
            }
            // Runs every posted task, delayed ones included, by moving the clock forward, so the
            // 700 ms pause timer fires at once rather than when due.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            device.runServiceRequests()
            // Activities the app starts are only printed by their action, not opened as on a
            // device.
            while (true) println("started activity: " + (shadowOf(app).nextStartedActivity ?: break).action)
            println("finishing: ${activity.isFinishing}")
            if (words[0] == "quit") break
        }
    }
}
