// Stand-in for androidx DocumentFile (not served here): a single document found through the
// content resolver.
package androidx.documentfile.provider

import android.content.Context
import android.net.Uri

class DocumentFile private constructor(private val context: Context, private val uri: Uri) {
    /** True when the content resolver can open the document. */
    fun exists(): Boolean = try {
        context.contentResolver.openInputStream(uri)?.use { true } ?: false
    } catch (e: Exception) {
        false
    }

    companion object {
        @JvmStatic
        fun fromSingleUri(context: Context, uri: Uri) = DocumentFile(context, uri)
    }
}
