// Stand-in for the maker's translations: the app's language is English, the key itself.
package rs.lib.mp.locale

object Localization {
    @JvmStatic
    fun translate(key: String) = key
}
