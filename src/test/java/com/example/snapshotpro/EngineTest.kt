/*
 * Drives the Flutter stubs through MainActivity. Back keys go to the Dart side first, and the
 * loader's start-up task warms the font manager. The process lifecycle sends pause and stop only
 * after 700 ms, and destroying the activity detaches the platform views.
 */
package com.example.snapshotpro

import android.view.KeyEvent
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * setup() brings the activity to resumed, so the process registry already holds ON_START and
     * ON_RESUME in every test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun pressBack(dartReply: Any?) {
        // Each key message is answered with dartReply, so the down and the up event take the same
        // path.
        activity.flutterEngine.keyEventChannel.dartSide = { dartReply }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun idle(millis: Long) = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(millis))

    private fun events() = ProcessLifecycleOwner.owner!!.registry.events

    @Test
    fun backGoesToAndroidOnlyWhenTheDartSideLeavesItUnhandled() {
        pressBack(JSONObject().put("handled", true))
        assertFalse(activity.isFinishing)
        pressBack(JSONObject().put("handled", false))
        // With handled false the key is dispatched again to Android, whose back handling finishes
        // the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNullReplyCountsAsNotHandled() {
        pressBack(null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fontManagerIsWarmOnceTheEngineStarted() {
        // The test expects the init task, posted when the engine was created, to have run by the
        // time setup() returns.
        assertTrue(activity.flutterEngine.loader.flutterJni.fontManagerWarm)
    }

    @Test
    fun pauseAndStopAreSentOnlyAfterTheDelay() {
        controller.pause().stop()
        assertEquals(listOf(Event.ON_START, Event.ON_RESUME), events())
        idle(700)
        assertEquals(listOf(Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP), events())
    }

    @Test
    fun resumingBeforeTheDelaySendsNeither() {
        controller.pause()
        // Resuming 300 ms in removes the pending pause before it fires; the later 1000 ms shows
        // that it never comes.
        idle(300)
        controller.resume()
        idle(1000)
        assertEquals(listOf(Event.ON_START, Event.ON_RESUME), events())
    }

    @Test
    fun destroyingTheActivityDetachesThePlatformViews() {
        controller.pause().stop().destroy()
        // idle(0) runs the task that onDestroy posted, which detaches the views.
        idle(0)
        assertFalse(activity.flutterEngine.platformViewsController.attached)
    }
}
