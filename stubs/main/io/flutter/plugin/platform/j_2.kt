// Stand-in for Flutter's platform-view controller, under its obfuscated name j_2 (no registry
// serves it): d(attached) records whether its views are attached.
package io.flutter.plugin.platform

import android.util.Log

class j_2 {
    var attached = true

    fun d(attached: Boolean) {
        this.attached = attached
        Log.i("PlatformViews", if (attached) "Platform views attached" else "Platform views detached")
    }
}
