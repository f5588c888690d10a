// Stand-in for the maker's string helpers.
package engine.gl.util

object StringUtil {
    @JvmStatic
    fun equal(a: String?, b: String?) = a == b
}
