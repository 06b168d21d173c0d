// Stand-in for androidx's ProcessLifecycleOwner (the real one ships in lifecycle-process, an AAR,
// and keeps the counters the app reads private): it counts started and resumed activities and
// tells its registry when the process as a whole starts, resumes, pauses and stops; pause and
// stop wait 700 ms, so that a quick return sends neither.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import screenshot.ScreenshotMoverTask

class ProcessLifecycleOwner private constructor(private val app: Application) : Application.ActivityLifecycleCallbacks {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = Registry()
    private val handler = Handler(Looper.getMainLooper())
    private val delayedPause = ScreenshotMoverTask(2, this)

    override fun onActivityStarted(activity: Activity) {
        startedCounter++
        if (startedCounter == 1 && stopSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            stopSent = false
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCounter++
        if (resumedCounter == 1) {
            if (pauseSent) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                pauseSent = false
            } else {
                handler.removeCallbacks(delayedPause)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        resumedCounter--
        if (resumedCounter == 0) handler.postDelayed(delayedPause, 700)
    }

    override fun onActivityStopped(activity: Activity) {
        startedCounter--
        if (startedCounter == 0 && pauseSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            stopSent = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    class Registry {
        val events = ArrayList<Lifecycle.Event>()

        /**
         * Only records and logs the event, whereas androidx's LifecycleRegistry tracks a state and
         * notifies its observers.
         */
        fun handleLifecycleEvent(event: Lifecycle.Event) {
            events += event
            Log.i("ProcessLifecycle", event.name)
        }
    }

    companion object {
        // The owner of the current application, registered once for it.
        var owner: ProcessLifecycleOwner? = null
            private set

        /**
         * Sends no ON_CREATE, while androidx's attach does, so events begins with ON_START.
         */
        fun attach(app: Application) {
            if (owner?.app !== app) owner = ProcessLifecycleOwner(app).also(app::registerActivityLifecycleCallbacks)
        }
    }
}
