package screenshot

import android.net.Uri

// One image row read from the media store.
class ScreenshotEntry(
    @JvmField val id: Long,
    @JvmField val uri: Uri,
    @JvmField val displayName: String,
    @JvmField val mimeType: String?,
    @JvmField val relativePath: String?,
    @JvmField val dataPath: String?,
    @JvmField val dateAdded: Long
)
