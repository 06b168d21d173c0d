// Stand-in for Flutter's PlatformViewsController (no registry serves it): setViewsAttached(attached)
// records whether its views are attached.
package io.flutter.plugin.platform

import android.util.Log

class PlatformViewsController {
    var attached = true

    fun setViewsAttached(attached: Boolean) {
        this.attached = attached
        Log.i("PlatformViews", if (attached) "Platform views attached" else "Platform views detached")
    }
}
