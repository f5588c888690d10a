// Stand-in for the maker's 3D projector of a landscape view: it holds nothing to release.
package rs.lib.mp.projection

class Projector {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
