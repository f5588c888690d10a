/*
 * Holds the render parameters for one water surface and fills them from a JSON description.
 * loadFromJson sets the camera, reflection, flow and color values, then overwrites the wave and
 * shading fields with a preset picked by the "type" string. applyLakeDefaults applies another
 * preset over whatever is already set. setViewport derives focalLength and viewAngle from the
 * field of view and horizon level; the "near" preset reads focalLength, so calling setViewport
 * earlier affects which normal map it picks. copy returns a separate instance with every field
 * carried over.
 */
package app.landscape

import kotlinx.serialization.json.JsonElement
import java.util.LinkedHashSet
import kotlin.math.atan
import kotlin.math.tan
import rs.lib.mp.RsLog
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.geom.Rectangle
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.vecmath.vector.Vector2

class WaterInfo {
    var normalMapName = "normal0.png"
    var viewAngle = 0.0f
    /**
     * Read in meters with a default of 2, then divided by the preset's reflectionScale: 2 m
     * becomes 1 for "near" and about 0.267 for "far" or "ocean".
     */
    var cameraAltitude = 0f
    var reflectionShift = 0f
    /**
     * Set only by setViewport and copy; it stays 0 until then.
     */
    var focalLength = 0f
    var distortion = 0f
    var opacity = 0f
    var waveHeight = 0f
    var foamIntensity = 0f
    var waveFrequency = 0f
    var waveSharpness = 0f
    var waveDistortion = 0f
    var normalScale = 1f
    var normalStrength = 0.07f
    var shininess = 0.1f
    var reflectionBlur = 0.1f
    var specularPower = 0.25f
    var refractionFactor = 0f
    var reflectionOffset = 0f
    var reflectionScale = 1f
    /**
     * Assigned only by loadFromJson, applyLakeDefaults or copy. copy reads it, so copying fails
     * with UninitializedPropertyAccessException if neither loader has run.
     */
    lateinit var color: FloatArray
    var fieldOfViewDegrees = 90f
    var horizonLevel = 0.5f
    var flowDirection = Vector2()
    var realReflection = false
    var reflectionPercent = 1f
    var visible = true
    var bounds = Rectangle(0f, 0f, 1f, 1f)
    /**
     * Receives "USE_REAL_REFLECTION" and "OCEAN"; LinkedHashSet keeps them in insertion order.
     */
    var flags: MutableSet<String> = LinkedHashSet()
    var waterType = WaterType.NEAR
    var flowType = FlowType.FREE

    fun loadFromJson(json: JsonElement) {
        // A null "type" fails this cast before any field changes. A null "color" fails later,
        // after the camera and flow fields are already set.
        val type = JsonUtil.getString(json, "type") as String
        fieldOfViewDegrees = JsonUtil.getFloat(json, "cameraFieldOfViewDegrees", 90f)
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0.5f)
        cameraAltitude = JsonUtil.getFloat(json, "cameraAltitudeMeters", 2f)
        reflectionShift = JsonUtil.getFloat(json, "reflectionShift", 0f)
        reflectionPercent = JsonUtil.getFloat(json, "reflectionPercent", 1f)
        var flowDirectionDeg: Float
        // The ocean key is checked first, so when both keys exist the river key is ignored. The
        // angle is negated before rotating the (0, -1) base vector. With neither key the flow is a
        // zero vector.
        if (JsonUtil.has(json, "oceanFlowDirectionDegrees")) {
            flowDirectionDeg = JsonUtil.getFloat(json, "oceanFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotate(-flowDirectionDeg)
            flowType = FlowType.SEMICIRCLE
        } else if (JsonUtil.has(json, "riverFlowDirectionDegrees")) {
            flowDirectionDeg = JsonUtil.getFloat(json, "riverFlowDirectionDegrees", Float.NaN)
            flowDirection = Vector2(0f, -1f).rotate(-flowDirectionDeg)
            flowType = FlowType.FIXED
        } else {
            flowDirection = Vector2(0f)
            flowType = FlowType.FREE
        }
        // Any percent below 0.999999 enables real reflection, for example 0.5, while the default 1
        // leaves it off. The flag is only added here, never removed.
        realReflection = reflectionPercent < 0.999999f
        if (realReflection) {
            flags.add("USE_REAL_REFLECTION")
        }
        // Each parsed channel is divided by 255 into the 0..1 range, so 255 becomes 1.0 and 0
        // stays 0.0. Alpha is always 1.
        val color = ColorUtil.parseHex(JsonUtil.getString(json, "color") as String, 0)
        this.color = FloatArray(4)
        this.color[0] = ColorUtil.red(color).toFloat() / 255
        this.color[1] = ColorUtil.green(color).toFloat() / 255
        this.color[2] = ColorUtil.blue(color).toFloat() / 255
        this.color[3] = 1f
        // The fields set above survive every branch. An unknown type only logs, leaving the preset
        // fields at their earlier values.
        when (type) {
            "far" -> {
                waterType = WaterType.FAR
                normalMapName = "normal1.png"
                distortion = 0.2f
                opacity = 0.8f
                foamIntensity = 1f
                waveFrequency = 1f
                waveSharpness = 10f
                waveDistortion = 0.005f
                waveHeight = 0.33f
                normalScale = 1f
                reflectionOffset = 0.5f
                normalStrength = 0.07f
                shininess = 0.65f
                reflectionBlur = 0.15f
                specularPower = 0.42f
                refractionFactor = 0.9f
                reflectionScale = 7.5f
                cameraAltitude /= 7.5f
                visible = true
            }

            "near" -> {
                waterType = WaterType.NEAR
                distortion = 0f
                opacity = 0.75f
                foamIntensity = 1f
                waveFrequency = 1.5f
                waveSharpness = 4.5f
                waveDistortion = 0.008f
                waveHeight = 0.2f
                normalScale = 0.3f
                reflectionOffset = 1f
                normalStrength = 0.07f
                shininess = 0.65f
                reflectionBlur = 0.1f
                specularPower = 0.45f
                refractionFactor = 0.7f
                // A focal length above 2.999 means a field of view narrower than about 37 degrees,
                // since 1 / tan(18.4°) ≈ 3. Before any setViewport call focalLength is 0, which
                // picks "normal0.png".
                normalMapName = if (focalLength > 2.999f) "normal02.png" else "normal0.png"
                reflectionScale = 2f
                cameraAltitude /= 2f
                visible = true
            }

            "ocean" -> {
                waterType = WaterType.OCEAN
                normalMapName = "normal11.png"
                distortion = 0.1f
                opacity = 0.85f
                foamIntensity = 1f
                waveFrequency = 1f
                waveSharpness = 10f
                waveDistortion = 0.01f
                waveHeight = 0.3f
                normalScale = 1f
                reflectionOffset = 0.5f
                normalStrength = 0.07f
                shininess = 0.65f
                reflectionBlur = 0.15f
                specularPower = 0.4f
                refractionFactor = 1.2f
                reflectionScale = 7.5f
                cameraAltitude /= 7.5f
                visible = true
                flags.add("OCEAN")
            }

            else -> {
                RsLog.error("Unknown water type: $type")
            }
        }
    }

    /**
     * Applies a fixed preset of wave and color values.
     */
    fun applyLakeDefaults() {
        normalScale = 0.5f
        waveHeight = 0.14f
        foamIntensity = 0.8f
        waveFrequency = 10f
        distortion = 0f
        opacity = 1f
        // Unlike every loadFromJson preset, this hides the surface. Fields not assigned here keep
        // their current values.
        visible = false
        val color = ColorUtil.parseHex("e8f9ff", 0)
        this.color = FloatArray(4)
        this.color[0] = ColorUtil.red(color).toFloat() / 255
        this.color[1] = ColorUtil.green(color).toFloat() / 255
        this.color[2] = ColorUtil.blue(color).toFloat() / 255
        this.color[3] = 1f
    }

    /**
     * Derives the focal length and view angle from the field of view and the viewport size.
     */
    fun setViewport(width: Int) {
        // Computed as 1 / tan(fov / 2). A 90 degree field of view gives tan 45° = 1, so the focal
        // length is 1.
        focalLength =
            (1f / tan(
                MathUtil.toRadians(fieldOfViewDegrees
                    .toDouble() * 0.5)
            ))
                .toFloat()
        // Maps horizonLevel / width onto -1..1 and divides by the focal length. With horizonLevel
        // 0.5, width 1 and fov 90 the result is (0.5·2 − 1) / 1 = 0, so viewAngle is 0. With width
        // 2 it is −0.5, giving a viewAngle of about 26.6 degrees.
        val horizonTangent = (horizonLevel / width * 2 - 1) / focalLength
        viewAngle = MathUtil.toDegrees((-atan(horizonTangent)).toDouble()).toFloat()

        // Turns the shift into a fraction of the width by dividing the stored value in place.
        reflectionShift /= width.toFloat()
    }

    /**
     * color and flags become new collections. bounds is filled through copyFrom into the new
     * instance's own rectangle, and flowDirection is a new Vector2 built from the original.
     */
    fun copy(): WaterInfo {
        val result = WaterInfo()
        result.normalMapName = normalMapName
        result.viewAngle = viewAngle
        result.cameraAltitude = cameraAltitude
        result.reflectionShift = reflectionShift
        result.focalLength = focalLength
        result.distortion = distortion
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.foamIntensity = foamIntensity
        result.waveFrequency = waveFrequency
        result.waveSharpness = waveSharpness
        result.waveDistortion = waveDistortion
        result.normalStrength = normalStrength
        result.normalScale = normalScale
        result.shininess = shininess
        result.reflectionBlur = reflectionBlur
        result.specularPower = specularPower
        result.refractionFactor = refractionFactor
        result.reflectionOffset = reflectionOffset
        result.reflectionScale = reflectionScale
        result.visible = visible
        result.color = color.copyOf()
        result.bounds.copyFrom(bounds)
        result.flags = flags.toMutableSet()
        result.fieldOfViewDegrees = fieldOfViewDegrees
        result.horizonLevel = horizonLevel
        result.flowDirection = Vector2(flowDirection)
        result.realReflection = realReflection
        result.reflectionPercent = reflectionPercent
        result.waterType = waterType
        result.flowType = flowType
        return result
    }

    /**
     * Chosen in loadFromJson: SEMICIRCLE for the ocean flow key, FIXED for the river key and FREE
     * when neither is present.
     */
    enum class FlowType {
        FREE, SEMICIRCLE, FIXED
    }

    /**
     * Set from the "near", "far" or "ocean" type string. NEAR is the default and stays when the
     * type is unknown.
     */
    enum class WaterType {
        NEAR, FAR, OCEAN
    }


}
