// Stand-in for the maker's message interface.
package rs.lib.mp.message

interface MessageTarget {
    fun send(message: String, intensity: Float, amplitude: Float, delay: Int)
}
