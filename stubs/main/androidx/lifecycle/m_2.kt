// Stand-in for androidx's process lifecycle owner m_2 and its events d_2, under their obfuscated
// names (no registry serves them so): it counts started (a) and resumed (b) activities and tells
// its registry (f) when the process as a whole starts, resumes, pauses and stops; pause and stop
// wait 700 ms, so that a quick return sends neither.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import screenshot.ScreenshotMoverTask

enum class d_2 { ON_START, ON_RESUME, ON_PAUSE, ON_STOP }

class m_2 private constructor(private val app: Application) : Application.ActivityLifecycleCallbacks {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = true
    @JvmField var d = true
    @JvmField val f = Registry()
    private val handler = Handler(Looper.getMainLooper())
    private val delayedPause = ScreenshotMoverTask(2, this)

    override fun onActivityStarted(activity: Activity) {
        a++
        if (a == 1 && d) {
            f.a(d_2.ON_START)
            d = false
        }
    }

    override fun onActivityResumed(activity: Activity) {
        b++
        if (b == 1) {
            if (c) {
                f.a(d_2.ON_RESUME)
                c = false
            } else {
                handler.removeCallbacks(delayedPause)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        b--
        if (b == 0) handler.postDelayed(delayedPause, 700)
    }

    override fun onActivityStopped(activity: Activity) {
        a--
        if (a == 0 && c) {
            f.a(d_2.ON_STOP)
            d = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    class Registry {
        val events = ArrayList<d_2>()

        fun a(event: d_2) {
            events += event
            Log.i("ProcessLifecycle", event.name)
        }
    }

    companion object {
        // The owner of the current application, registered once for it.
        var owner: m_2? = null
            private set

        fun attach(app: Application) {
            if (owner?.app !== app) owner = m_2(app).also(app::registerActivityLifecycleCallbacks)
        }
    }
}
