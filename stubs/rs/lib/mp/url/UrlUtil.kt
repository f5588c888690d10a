// Stand-in for the maker's URL helpers.
package rs.lib.mp.url

object UrlUtil {
    /** A scheme followed by "://", such as http://, file:// or content://. */
    @JvmStatic
    fun isUrl(s: String) = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://.*").matches(s)
}
