// Stand-in for the maker's text helpers.
package rs.lib.mp.text

object TextUtil {
    /** Normalises line ends. */
    fun formatText(text: String) = text.replace("\r\n", "\n")
}
