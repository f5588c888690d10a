/*
 * Shows a landscape made from a photo, with optional water and an animated parallax effect. The
 * preload task loads the photo and, when the manifest defines water, a water layer, all within a
 * 2000 ms timeout. When the photo load finishes, the code builds a content container around a
 * PhotoSprite, rotates and offsets it by the manifest rotation, and sizes the view to the texture.
 * Once attached, it nests the content in landPart, adds the water layer and fades the content in.
 * A ticker listener turns a rotation angle into cos/sin for the parallax. A GL context restore
 * reloads all content; if the view is detached, the reload waits until the next attach.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap

import java.io.File

import kotlin.math.PI

import kit.base.gl.texture.BitmapTexture
import kit.base.task.TimeoutTask
import lib.android.net.FileDownloadTask

import mp.app.lib.gl.stage.context.LandscapeContextDelta
import app.landscape.ParallaxSettings
import app.landscape.LandscapeViewInfo
import mp.app.lib.model.server.LandscapeServer

import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsLog
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.RsBox
import rs.lib.mp.display.Container
import rs.lib.mp.geom.Point
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer

import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * Landscape view with photos, water, parallax.
 */
class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Taken from the finished load task and released in disposeContent; its width sets the base of
     * the parallax radius.
     */
    var photoTexture: BitmapTexture? = null

    /**
     * Created in doInit and holds skyPart and landPart; when the manifest has water it renders to
     * a half-scale texture, and the water layer reads that texture.
     */
    lateinit var texturedPart: LandscapePart

    /// Range is 0..1, raised from 0 to 1 during the fade-in.
    private var contentAlpha = 1f
    private var isParallaxEnabled = false

    /**
     * In degrees and grows without bound; only its cos and sin reach the sprite, so wrapping is
     * not needed.
     */
    private var parallaxRotationAngle = 0.0f
    private var parallaxSpeedRps = 0.0f // parallax rotate speed in rotations per second. Value 1 means one rotation per second.
    /**
     * Read in doGetLandPointAlpha and required for the sky; it is recycled, not just dropped, in
     * disposeContent.
     */
    var maskBitmap8: Bitmap? = null
        private set
    private var content: Container? = null
    private var landscapeStub: LandscapeStubOfSky? = null
    /**
     * Non-null only while a fade-in runs; onFadeTick and disposeContent both stop it and clear it.
     */
    private var fadeInTimer: Timer? = null
    private var depthTexture: BitmapTexture? = null
    private var parallaxTexture: BitmapTexture? = null
    private var waterMaskTexture: BitmapTexture? = null
    /**
     * The debug overrides below use null, NaN or -1 to mean "not set", and then the manifest value
     * applies.
     */
    private var debugParallaxRadius: Point? = null
    private var isDebugParallaxAnimation = false
    private var debugParallaxSpeedRps: Float = Float.NaN
    private var waterLayer: WaterLayer? = null
    private var colorTransform: FloatArray = ColorTransformUtil.create()
    private var debugParallaxFocus: Float = Float.NaN
    private var debugParallaxQuality: Int = -1
    private lateinit var landscapeUrl: String
    /**
     * Set when the GL context comes back while the view is detached; doAttach clears it and
     * reloads.
     */
    private var glContextRestorePending = false
    /**
     * Holds at most one in-flight load. It is cleared by the finish callback and by doDetach, and
     * doCreatePreloadTask throws if it is already set.
     */
    private var photoLoadTask: PhotoLoadTask? = null

    var photoSprite: PhotoSprite? = null
        private set

    /**
     * Only a full-context delta re-checks the animation; light and time deltas go through
     * doLandscapeContextChange instead.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val e = event as DeltaEvent
            val delta = e.delta as LandscapeContextDelta
            if (delta.all) {
                updateParallaxAnimation()
            }
        }
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Each frame advances the rotation by its own duration.
            val dt = context.ticker.deltaMs
            // Example: a 16 ms frame at 0.25 rps gives 16 / 1000 * 360 * 0.25 = 1.44 degrees.
            val deltaAngle = dt / 1000f * 360 * parallaxSpeedRps
            parallaxRotationAngle += deltaAngle
            // Converts degrees to radians for kotlin.math.
            val cos = kotlin.math.cos(parallaxRotationAngle * PI / 180.0).toFloat()
            val sin = kotlin.math.sin(parallaxRotationAngle * PI / 180.0).toFloat()
            setParallaxRotation(cos, sin)
        }
    }

    /**
     * True from a finished load until disposeContent.
     */
    fun isContentInstalled(): Boolean {
        return this.content != null
    }

    /**
     * Registered in doStart and removed in doDispose; a restore drops the old GL textures and
     * builds the content again.
     */
    private val onGlContextRestored = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (isAttached) {
                reloadContent()
            } else {
                glContextRestorePending = true
            }
        }
    }

    private val onFadeTick = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val timer = fadeInTimer ?: throw IllegalStateException("Required value was null.")
            // The fade lasts 600 ms: with the 16 ms timer, each tick adds about 0.027, so it takes
            // about 38 ticks to pass 1.
            contentAlpha += timer.getDeltaMs() / 600.0f
            // On completion it clamps to 1, stops and unhooks the timer, and disposes the sky stub
            // that covered the fade.
            if (contentAlpha > 1) {
                contentAlpha = 1.0f
                timer.stop()
                timer.onTick.remove(this)
                fadeInTimer = null
                val stub = landscapeStub
                if (stub != null) {
                    stub.dispose()
                    landscapeStub = null
                }
            }
            // Runs on every tick, the last one included, so the tint alpha follows contentAlpha.
            updateLight()
        }
    }

    private val onPhotoLoadStart = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            landscape.layout()
        }
    }

    private val parallaxInfo: ParallaxSettings?
        get() {
            return info.manifest.parallaxMap
        }

    /**
     * Builds the content from a finished photo load. It first unhooks itself and the start
     * listener, so the task is not kept alive.
     */
    private val onPhotoLoadFinish = object : Task.Callback {
        override fun onFinish(finishEvent: TaskEvent) {
            val task = photoLoadTask ?: throw IllegalStateException("Required value was null.")
            photoLoadTask = null
            task.onStartSignal.remove(onPhotoLoadStart)
            task.onFinishCallback = null

            // A failed or cancelled load leaves content null and photoLoadTask cleared, so
            // doAfterAttach can start a new load.
            if (!task.isSuccess) {
                return
            }
            // A load that finishes after disposal is reported and dropped, so nothing is built on
            // a disposed view.
            if (isDisposed) {
                ErrorReporter.setValue("attached", isAttached)
                ErrorReporter.setValue("cancelled", task.isCancelled)
                ErrorReporter.report(IllegalStateException("PhotoLand is already disposed"))
                return
            }

            val content = Container()
            content.name = "land.content"
            this@PhotoLandscapeView.content = content

            val texture = task.texture ?: throw IllegalStateException("Required value was null.")
            photoTexture = texture
            maskBitmap8 = task.maskBitmap8
            depthTexture = task.depthTexture
            parallaxTexture = task.parallaxTexture
            waterMaskTexture = task.waterMaskTexture

            val heightMap = info.manifest.depthMap
            // The depth map comes from the manifest. Quality and focus come from findQuality and
            // findFocus, where debug overrides win.
            val photoSprite = PhotoSprite(stage.renderer, context, heightMap, photoTexture, depthTexture, parallaxTexture)
            this@PhotoLandscapeView.photoSprite = photoSprite
            photoSprite.setParallaxQuality(findQuality())
            photoSprite.setParallaxFocus(findFocus())
            content.addChild(photoSprite)

            val rotationDegree = info.manifest.rotation
            // Rejects any rotation that is not a right angle, for example 45, before any position
            // is computed.
            if (rotationDegree % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, " + "rotation=" + rotationDegree)
            }
            // Rotating around the origin moves the image off its area, and the offset moves it
            // back. Example: at 180 degrees on a 400x300 texture the offset is (400, 300).
            val position = Point()
            if (rotationDegree == 0) {
                position.x = 0.0f
                position.y = 0.0f
            } else if (rotationDegree == 90) {
                position.x = texture.height.toFloat()
                position.y = 0.0f
            } else if (rotationDegree == 180) {
                position.x = texture.width.toFloat()
                position.y = texture.height.toFloat()
            } else if (rotationDegree == 270) {
                position.x = 0.0f
                // For 270 the y offset is the width.
                position.y = texture.width.toFloat()
            } else if (rotationDegree == 360) {
                position.x = 0.0f
                position.y = 0.0f
            } else {
                throw RuntimeException("Unexpected rotation value=$rotationDegree")
            }
            val rotation = (rotationDegree * PI / 180.0).toFloat()
            content.setRotation(rotation)
            content.setX(position.x)
            content.setY(position.y)
            // The view takes the texture's unrotated size, even for 90 and 270.
            setWidth(texture.width)
            setHeight(texture.height)
            val vectorScale = task.scale
            val photoInfo = info.manifest
            setVectorScale(vectorScale)
            // Must come after the texture and vector scale are set, because the radius uses the
            // photo width divided by vectorScale.
            updateLandscapeParallaxRadius()
            // Sky is shown only if the manifest asks for it and a mask was loaded.
            setWantSky(photoInfo.isWantSky && maskBitmap8 != null)
            setReadyToTransform(true)
            // When detached, the content stays unparented; doAfterAttach nests it later and runs
            // the water setup.
            if (!isAttached) {
                return
            }

            landPart.container.addChild(content)
            afterContentNested()
            landscape.layout()
            (landscape.parent as RsBox).invalidate()
            fadeIn()
        }
    }

    /**
     * Attaches water layer according to the water mask texture.
     */
    private fun afterContentNested() {
        val waterMaskTexture = waterMaskTexture ?: return
        val renderTarget = texturedPart.screenTextureObject ?: throw IllegalStateException("Required value was null.")
        val waterLayer = waterLayer ?: throw IllegalStateException("Required value was null.")
        if (!waterMaskTexture.isLoaded && waterMaskTexture.bitmap == null) {
            waterLayer.dispose()
            this.waterLayer = null
            return
        }
        waterLayer.setWaterMaskTexture(waterMaskTexture)
        waterLayer.setScreenTextureObject(renderTarget)
        waterLayer.setX(0f)
        waterLayer.setY(0f)
        // The water layer covers the whole view, drawn above the content in landPart.
        waterLayer.setSize(width, height)
        landPart.container.addChild(waterLayer)
    }

    /**
     * Does nothing if the value is unchanged; otherwise it pushes the new state to the sprite.
     */
    fun setParallaxEnabled(value: Boolean) {
        if (isParallaxEnabled == value) return
        isParallaxEnabled = value
        doReflectParallax()
    }

    /**
     * Adds the view id as a prefix when there is one. Example: id "a1" and "depth.png" give
     * "a1_depth.png".
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        val shortId = info.id
        val localFileName = if (shortId != null) shortId + "_" + fileName else fileName
        return createFileDownloadTask(landscapeUrl, localFileName)
    }

    /**
     * Unhooks the restore listener before freeing content, so a later restore cannot reload a
     * disposed view.
     */
    override fun doDispose() {
        RsLog.log("PhotoLand.doDispose(), id=" + landscape.info?.landscapeId)
        if (renderer.onContextRestored.has(onGlContextRestored)) {
            renderer.onContextRestored.remove(onGlContextRestored)
        }
        if (content != null) {
            disposeContent()
        }
        waterLayer?.dispose()
        waterLayer = null
    }

    override fun doStart() {
        renderer.onContextRestored.add(onGlContextRestored)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.light || delta.time) {
            updateLight()
        }
    }

    /**
     * A context restore that happened while detached is handled here, after the context listener
     * and animation are set up.
     */
    override fun doAttach() {
        super.doAttach()
        context.onChange.add(onLandscapeContextChange)
        updateParallaxAnimation()
        // Logs the disposed state and goes on with the attach.
        if ((landscape as PhotoLandscape).isDisposed) {
            RsLog.error("landscape is already disposed")
        }
        if (glContextRestorePending) {
            glContextRestorePending = false
            reloadContent()
        }
    }

    /**
     * Needs the manifest to be loaded and no load pending; it throws in either case.
     */
    override fun doCreatePreloadTask(): Task {
        val result = CompositeTask()
        result.setName("PhotoLand.preloadTask")

        // landscape manifest must be loaded
        val landscape = this.landscape as PhotoLandscape
        if (!landscape.isManifestLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }

        val task = createPhotoLoadTask()
        if (photoLoadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        photoLoadTask = task
        result.add(task)

        // water layer
        val photoInfo = info.manifest
        val waterProperties = photoInfo.water
        if (waterProperties != null) {
            val waterLayer = WaterLayer(this@PhotoLandscapeView)
            this.waterLayer = waterLayer
            result.add(WaterLayerLoadTask(waterLayer))
        }

        // The whole composite, photo plus water, must finish within 2000 ms.
        return TimeoutTask(2000L, result)
    }

    /**
     * Cancels and forgets the in-flight load, so the next doAfterAttach starts a new one. It also
     * stops the parallax tick.
     */
    override fun doDetach() {
        val task = photoLoadTask
        if (task != null) {
            task.cancel()
            photoLoadTask = null
        }
        context.onChange.remove(onLandscapeContextChange)
        if (context.ticker.onTick.has(tick)) {
            context.ticker.onTick.remove(tick)
        }
        super.doDetach()
    }

    /**
     * If the renderer reports a restored context, the content appears at once at full alpha with
     * no stub. Otherwise alpha starts at 0, a 16 ms timer raises it, and a sky stub fills the land
     * area.
     */
    fun fadeIn() {
        val stage = stage
        val isContextRestored = (stage.renderer ?: throw IllegalStateException("Required value was null.")).isContextRestored()
        if (isContextRestored) {
            val stub = landscapeStub
            if (stub != null) {
                stub.dispose()
                landscapeStub = null
            }
            this.contentAlpha = 1f
            updateLight()
            return
        }
        contentAlpha = 0f
        updateLight()
        val timer = Timer(16)
        timer.onTick.add(onFadeTick)
        timer.start()
        fadeInTimer = timer

        // during the fade show landscape stub
        val stub = LandscapeStubOfSky(view)
        landscapeStub = stub
        // The stub starts one world unit above the horizon and reaches the bottom. Example: height
        // 1000 and horizon 600 give a stub 400 tall.
        stub.setY(skyHorizonLevel - 1 * vectorScale)
        val pw = width
        val ph = height - skyHorizonLevel
        stub.setSize(pw, ph)
        // Index 0 puts the stub below the content and water in landPart.
        landPart.container.addChildAt(stub, 0)
    }

    /**
     * Reads the top byte of the mask's ARGB pixel, which is the alpha, and returns 1 minus that
     * byte as a fraction. With no mask or sprite it returns 0.
     */
    override fun doGetLandPointAlpha(g_x: Float, g_y: Float): Float {
        // check if g_x,y is over photo bitmap
        val photoSprite = photoSprite
        val bitmap = maskBitmap8 ?: return 0.0f
        if (photoSprite == null) {
            return 0.0f
        }

        // g point to photo bitmap x,y
        tempPoint.set(g_x, g_y)
        // Converts in place, reusing tempPoint, from global to sprite-local pixels.
        photoSprite.globalToLocal(tempPoint, tempPoint)
        val x = tempPoint.x.toInt()
        val y = tempPoint.y.toInt()
        val pixel: Int
        // Outside the mask to the left, right or below gives 0, so the result is 1. Above it gives
        // 0xffffffff, so the result is 0.
        pixel = if (x < 0 || x >= bitmap.width || y >= bitmap.height) {
            0
        } else if (y < 0) {
            0xffffffff.toInt()
        } else {
            bitmap.getPixel(x, y)
        }
        val r = (pixel shr 24 and 0xff) / 255f
        return 1 - r
    }

    /**
     * The radius starts at zero and transforms stay blocked until a photo loads. The view drives
     * its own parallax animation.
     */
    override fun doInit() {
        super.doInit()
        setLandParallaxRadiusVector(0.0f, 0.0f)
        setReadyToTransform(false)
        setOwnParallaxAnimation(true)
        setParallaxFocalLength(1f)
        setParallaxDistanceToLand(1000f)

        val firstChild = LandscapePart("texturedPart")
        texturedPart = firstChild
        val photoInfo = info.manifest
        val waterProperties = photoInfo.water
        if (waterProperties != null) {
            // Water needs the scene as a texture; 0.5 renders it at half resolution.
            firstChild.setRenderedToTexture(true)
            firstChild.setRenderedTextureScale(0.5f)
        }
        add(firstChild)

        firstChild.add(skyPart)
        firstChild.add(landPart)

        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val landscapeId = landscapeInfo.landscapeId ?: throw IllegalStateException("Required value was null.")
        // The landscape id serves as the URL that the download helpers parse.
        landscapeUrl = landscapeId
    }

    /**
     * Does nothing without content, but requires the sprite once content exists. The offset and
     * radius are the land vector times vectorScale times the factor at parallaxDistance, with y
     * negated for the offset.
     */
    override fun doReflectParallax() {
        val content = content ?: return
        val radius = landParallaxRadiusVector
        val value = context.isParallaxAllowed() && isParallaxEnabled
        val photoSprite = photoSprite ?: throw IllegalStateException("Required value was null.")
        if (value) {
            val worldSize = vectorScale
            val vector = landParallaxVector
            val f = findParallaxFactorAtDistance(parallaxDistance)
            var landParallaxOffsetX = 0f
            var landParallaxOffsetY = 0f
            if (vector != null) {
                landParallaxOffsetX = vector.x * worldSize * f
                landParallaxOffsetY = -vector.y * worldSize * f
            }
            photoSprite.setParallaxOffset(landParallaxOffsetX, landParallaxOffsetY)
            photoSprite.setParallaxRadius(radius.x * worldSize * f, radius.y * worldSize * f)
        } else {
            photoSprite.setParallaxRadius(0f, 0f)
            photoSprite.setParallaxOffset(0f, 0f)
        }
    }

    /**
     * Drops old content and any pending load, then starts a new load; its finish callback rebuilds
     * and fades in.
     */
    private fun reloadContent() {
        if (content != null) {
            disposeContent()
        }
        photoLoadTask?.cancel()
        val photoLoadTask = createPhotoLoadTask()
        photoLoadTask.start()
        this.photoLoadTask = photoLoadTask
    }

    fun setDebugParallaxAnimation(value: Boolean) {
        if (isDebugParallaxAnimation == value) return
        isDebugParallaxAnimation = value
        updateParallaxAnimation()
    }

    /**
     * Animates only when the view owns the animation, the context plays and allows parallax, and
     * either the main view's manifest has a parallax map or debug animation is on with a parallax
     * texture loaded. Speed precedence is default, then manifest, then debug. Stopping resets the
     * rotation to (0, 0).
     */
    private fun updateParallaxAnimation() {
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val photoInfo = landscapeInfo.manifest.mainView
        val parallaxProperties = photoInfo.parallaxMap
        val isOwnAnimation = isOwnParallaxAnimation
        val value = isOwnAnimation && context.isPlay() && context.isParallaxAllowed() && (parallaxProperties != null || (isDebugParallaxAnimation && haveParallaxTexture()))
        val tickSignal = context.ticker.onTick
        setParallaxEnabled(value)
        if (value) {
            parallaxSpeedRps = ParallaxSettings.defaultSpeedRps
            if (parallaxProperties != null) {
                parallaxSpeedRps = parallaxProperties.speedRps
            }
            if (!debugParallaxSpeedRps.isNaN()) {
                parallaxSpeedRps = debugParallaxSpeedRps
            }
            if (!tickSignal.has(tick)) {
                tickSignal.add(tick)
            }
        } else if (tickSignal.has(tick)) {
            tickSignal.remove(tick)
            setParallaxRotation(0f, 0f)
        }
    }

    fun setDebugParallaxSpeed(speedRps: Float) {
        if (debugParallaxSpeedRps == speedRps) return
        debugParallaxSpeedRps = speedRps
        updateParallaxAnimation()
    }

    /**
     * Recomputes the radius from the manifest or the debug factors, then reapplies it to the
     * sprite.
     */
    private fun updateLandscapeParallaxRadius() {
        findLandscapeParallaxRadiusVector(tempPoint)
        setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        doReflectParallax()
    }

    /**
     * The manifest focus, or 0 without parallax settings; a debug value that is not NaN replaces
     * it.
     */
    private fun findFocus(): Float {
        val parallaxInfo = parallaxInfo
        var result = parallaxInfo?.focus ?: 0f
        if (!debugParallaxFocus.isNaN()) {
            result = debugParallaxFocus
        }
        return result
    }

    private fun updateFocus() {
        val photoSprite = photoSprite ?: return
        var focus = findFocus()
        // Guards against a NaN coming from the manifest, since the debug value is already checked.
        if (focus.isNaN()) focus = 0f
        photoSprite.setParallaxFocus(focus)
    }

    fun setDebugParallaxFocus(value: Float) {
        if (debugParallaxFocus == value) return
        debugParallaxFocus = value
        updateFocus()
    }

    /**
     * The base is 5% of the world width. Example: photo width 2000 and vectorScale 2 give world
     * 1000 and base 50; a factor of (0.5, 0.2) gives (25, 10). Without a sprite, result is left as
     * it was.
     */
    private fun findLandscapeParallaxRadiusVector(result: Point) {
        val photoSprite = photoSprite ?: return
        val photoWidth = (photoTexture ?: throw IllegalStateException("Required value was null.")).width
        val worldWidth = photoWidth / vectorScale
        val base = worldWidth * 0.05f
        var radiusX = 0f
        var radiusY = 0f
        val parallaxInfo = parallaxInfo
        if (parallaxInfo != null) {
            // Manifest parallax settings must carry a radius factor.
            val radiusFactor = parallaxInfo.radiusFactor ?: throw IllegalStateException("Required value was null.")
            radiusX = base * radiusFactor.x
            radiusY = base * radiusFactor.y
        }
        val debugRadius = debugParallaxRadius
        // A debug radius replaces the manifest factor rather than scaling it.
        if (debugRadius != null) {
            radiusX = base * debugRadius.x
            radiusY = base * debugRadius.y
        }
        result.x = radiusX
        result.y = radiusY
    }

    /**
     * -1 means unset, both from the manifest default and for the debug override.
     */
    private fun findQuality(): Int {
        val parallaxInfo = parallaxInfo
        var quality = parallaxInfo?.quality ?: -1
        if (debugParallaxQuality != -1) {
            quality = debugParallaxQuality
        }
        return quality
    }

    private fun updateParallaxQuality() {
        val photoSprite = photoSprite ?: return
        photoSprite.setParallaxQuality(findQuality())
    }

    fun setDebugParallaxQuality(value: Int) {
        if (debugParallaxQuality == value) return
        debugParallaxQuality = value
        updateParallaxQuality()
    }

    /**
     * Copies into its own Point, so the caller's object is not kept; null clears the override.
     */
    fun setDebugParallaxRadius(value: Point?) {
        if (value == null) {
            debugParallaxRadius = null
        } else {
            var debugRadius = debugParallaxRadius
            if (debugRadius == null) {
                debugRadius = Point()
                debugParallaxRadius = debugRadius
            }
            debugRadius.x = value.x
            debugRadius.y = value.y
        }
        updateLandscapeParallaxRadius()
    }

    /**
     * At night the tint is white and ignores the light color; contentAlpha sets the alpha, so this
     * drives the fade.
     */
    private fun updateLight() {
        val content = content ?: return

        val isNight = info.isNight
        val color = context.light.getColor()
        val tint = if (isNight) 0xffffff else color
        colorTransform = content.requestColorTransform()
        ColorTransformUtil.setTint(colorTransform, tint, contentAlpha)
        content.applyColorTransform()
    }

    fun haveParallaxTexture(): Boolean {
        return parallaxTexture != null
    }

    /**
     * Wires the start listener and finish callback; the caller stores the task and starts it.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val task = PhotoLoadTask(view as PhotoLandscapeView)
        task.onStartSignal.add(onPhotoLoadStart)
        task.onFinishCallback = onPhotoLoadFinish
        return task
    }

    /**
     * Without content, it starts a load unless one is pending. With unparented content from a load
     * that finished while detached, it nests it and sets up the water.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val content = content
        if (content == null) {
            if (photoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                photoLoadTask = task
            }
            return
        }
        if (content.parent == null) {
            landPart.container.addChild(content)
            afterContentNested()
        }
        updateLight()
    }

    private fun detachLandscapeStub() {
        val stub = landscapeStub ?: throw IllegalStateException("myLandscapeStub is null")
        stub.dispose()
        landscapeStub = null
    }

    /**
     * Requires content. It stops the fade and stub before removing the container, then frees every
     * texture and recycles the mask, so the next load begins empty.
     */
    private fun disposeContent() {
        val content = content ?: throw IllegalStateException("myContent is null")
        val timer = fadeInTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(onFadeTick)
            fadeInTimer = null
        }
        if (landscapeStub != null) {
            detachLandscapeStub()
        }
        val parent = content.parent
        if (parent != null) {
            parent.removeChild(content)
        }
        content.dispose()
        this.content = null
        if (photoTexture != null) {
            photoTexture?.dispose()
            photoTexture = null
        }
        if (maskBitmap8 != null) {
            maskBitmap8?.recycle()
            maskBitmap8 = null
        }
        if (depthTexture != null) {
            depthTexture?.dispose()
            depthTexture = null
        }
        if (parallaxTexture != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }
        if (waterMaskTexture != null) {
            waterMaskTexture?.dispose()
            waterMaskTexture = null
        }
    }

    companion object {
        /**
         * Resolves the server URL and the local target folder from the short id parsed out of the
         * landscape URL.
         */
        fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadTask {
            val uri = createFileDownloadUri(landscapeUrl, fileName)
            val targetDir = getLandscapeDirForRemoteLandscape(landscapeUrl)
            return FileDownloadTask(uri, targetDir)
        }

        fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            return LandscapeServer.getFileUrl(shortId, fileName)
        }

        fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): File {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            val dirPath = LandscapeServer.getLocalDirPath(shortId)
            return File(dirPath)
        }
    }
}
