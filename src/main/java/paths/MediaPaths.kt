/*
 * Turns a media store row's path columns into the app folder name used for grouping.
 */
package paths

import android.os.Environment

object MediaPaths {
    /**
     * The first folder below Pictures/SnapshotPro/, read from RELATIVE_PATH (e.g.
     * "Pictures/SnapshotPro/Chrome/"), else from DATA (e.g. ".../Pictures/SnapshotPro/Chrome/a.png");
     * null when the shot lies directly in SnapshotPro or outside it.
     */
    @JvmStatic
    fun appNameFromPaths(relativePath: String?, dataPath: String?): String? {
        // RELATIVE_PATH has no leading slash, so one is added to match the marker; an empty
        // RELATIVE_PATH falls back to DATA.
        val path = if (!relativePath.isNullOrEmpty()) "/$relativePath" else dataPath ?: return null
        return path.substringAfter("/${Environment.DIRECTORY_PICTURES}/SnapshotPro/", "")
            .substringBefore('/', "")
            .ifEmpty { null }
    }
}
