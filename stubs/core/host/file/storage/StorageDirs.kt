// Stand-in for the host's storage folders.
package core.host.file.storage

import android.content.Context
import java.io.File

object StorageDirs {
    @JvmStatic
    fun getBackupDir(context: Context) = File(context.filesDir, "backup")
}
