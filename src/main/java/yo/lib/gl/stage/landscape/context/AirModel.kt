package yo.lib.gl.stage.landscape.context

/**
 * Air between the viewer and the land: its colour and how much mist hides the distance.
 */
class AirModel {
    @JvmField
    var color = 0xc8d7e6

    var mistK = CLEAN_AIR_K

    companion object {
        const val CLEAN_AIR_K = 0.02f
    }
}
