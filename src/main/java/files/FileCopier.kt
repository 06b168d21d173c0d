/*
 * Copies one file's bytes to another path, replacing what is there.
 */
package files

import java.io.File

object FileCopier {
    @JvmStatic
    fun copyFile(from: File, to: File) {
        from.copyTo(to, overwrite = true)
    }
}
