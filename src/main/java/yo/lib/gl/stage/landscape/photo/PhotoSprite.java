/*
 * Draws a photo as one textured quad with a GLSL shader, optionally tinted toward an air color
 * through a depth texture and shifted through a parallax texture. Setters and stage, alpha and
 * color changes only mark the sprite invalid; doRender rebuilds the four vertices and air values
 * on the next frame, then sets uniforms and draws two triangles. createProgramAndUpload, run at
 * init and when parallax is switched on or off, picks the shader defines and allocates the direct
 * buffers that validate fills. The sprite listens to the landscape context's stage changes only
 * while it is on stage.
 */
package yo.lib.gl.stage.landscape.photo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;

import kit.base.display.Sprite;
import kit.base.gl.texture.BitmapTexture;
import kit.base.gl.texture.Texture;

import rs.lib.mp.Resources;
import rs.lib.mp.RsLog;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.debug.GlDebug;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.geom.Point;
import rs.lib.mp.gl.render.GlRenderer;
import rs.lib.mp.gl.shader.Shader;

import mp.app.lib.gl.stage.context.LandscapeContext;
import app.landscape.HorizonSettings;

import yo.lib.gl.stage.landscape.context.AirModel;

public class PhotoSprite extends Sprite {
    public static final float FOCUS_FAR = 1.0f;
    public static final float FOCUS_MIDDLE = 0.5f;
    public static final float FOCUS_NEAR = 0.0f;
    private static final int INDEX_COUNT = 6;
    /**
     * Depth distances are divided by this before upload, and the same value is passed to the
     * shader as a define; e.g. a far distance of 5000 m is sent as 5.0.
     */
    private static final float PRECISION_ADJUSTMENT_K = 1000.0f;
    /**
     * Floats per vertex: x, y, u, v, r, g, b, a, which gives the 32-byte stride used in doRender.
     */
    private static final int VERTEX_SIZE = 8;
    private ShortBuffer myIndexBuffer;
    private final short[] myIndices = new short[INDEX_COUNT];
    private final Renderer myRenderer;
    private FloatBuffer myVertexBuffer;
    /**
     * 4 corners × VERTEX_SIZE floats.
     */
    private final float[] myVertices = new float[32];
    private final LandscapeContext landscapeContext;
    private final HorizonSettings myDepthInfo;
    private final Texture myDepthTexture;

    private final Texture myParallaxTexture;
    /**
     * Only marks the sprite for a rebuild on its next render.
     */
    private EventListener<Event> onStageChange = event -> PhotoSprite.this.invalidate();
    private float myVisibilityK = 0.0f;
    private float[] myAirColor = new float[3];
    private Point myParallaxOffset = new Point();
    private Point myParallaxRadius = new Point();
    private float myParallaxFocus = 0.0f;
    private int myParallaxQuality = -1;
    /**
     * True only when a parallax texture exists and the radius is nonzero; it decides the PARALLAX
     * define and whether texture unit 2 is bound.
     */
    private boolean myIsParallaxEnabled = false;
    /**
     * Starts true so the first render fills the buffers.
     */
    private boolean myIsInvalid = true;

    private final void invalidate() {
        this.myIsInvalid = true;
    }

    public void setParallaxQuality(int quality) {
    }

    private final Texture myTexture;

    /**
     * Clears the flag first and returns if the buffers do not exist yet; createProgramAndUpload
     * calls invalidate again, so the rebuild still happens after init. Corner 0 has min x and min
     * y, 1 max x and min y, 2 max x and max y, 3 min x and max y.
     */
    private void validate() {
        this.myIsInvalid = false;
        if (this.myIndexBuffer == null) {
            return;
        }

        int offset = 0;
        int i = 0;
        float alpha = getWorldAlpha();
        // each of the 4 corners: x, y, u, v and the r, g, b, a color multipliers
        while (i < 4) {
            float y, v, x, u;
            // UV is the position divided by the texture size, so the photo maps pixel for pixel
            // and the margin samples outside 0..1; e.g. width 1000 and radius x 10 give left x
            // -10, u -0.01 and right x 1020, u 1.02.
            if (i == 0 || i == 3) {
                x = -this.myParallaxRadius.x;
                u = -this.myParallaxRadius.x / this.myTexture.getWidth();
            } else {
                x = this.myTexture.getWidth() + (myParallaxRadius.x * 2.0f);
                u = (myParallaxRadius.x * 2.0f) / this.myTexture.getWidth() + 1.0f;
            }
            if (i == 0 || i == 1) {
                y = -this.myParallaxRadius.y;
                v = (-this.myParallaxRadius.y) / this.myTexture.getHeight();
            }
            else {
                y = myTexture.getHeight() + (myParallaxRadius.y * 2.0f);
                v = (this.myParallaxRadius.y * 2.0f) / this.myTexture.getHeight() + 1.0f;
            }
            this.myVertices[offset + 0] = x;
            this.myVertices[offset + 1] = y;
            this.myVertices[offset + 2] = u;
            this.myVertices[offset + 3] = v;
            float[] rgbam = getCompositeColorTransform();
            // Color slots are written only when a composite transform exists; alpha is also
            // multiplied by world alpha, so alpha changes need a rebuild, which
            // invalidateWorldAlpha requests.
            if (rgbam != null) {
                float mr = rgbam[0];
                float mg = rgbam[1];
                float mb = rgbam[2];
                float ma = rgbam[3];
                this.myVertices[offset + 4] = mr;
                this.myVertices[offset + 5] = mg;
                this.myVertices[offset + 6] = mb;
                this.myVertices[offset + 7] = ma * alpha;
            }
            i++;
            offset += VERTEX_SIZE;
        }
        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        this.myIndices[0] = 0;
        this.myIndices[1] = 1;
        this.myIndices[2] = 2;
        this.myIndices[3] = 0;
        this.myIndices[4] = 2;
        this.myIndices[5] = 3;
        this.myIndexBuffer.position(0);
        this.myIndexBuffer.put(this.myIndices);
        this.myVertexBuffer.position(0);
        this.myVertexBuffer.put(this.myVertices);
        // Visibility never drops below CLEAN_AIR_K however clear the mist value is.
        this.myVisibilityK = Math.max(AirModel.CLEAN_AIR_K, this.landscapeContext.airModel.getMistK());
        ColorUtil.INSTANCE.toRgbArray(this.myAirColor, this.landscapeContext.airModel.color);
    }

    public PhotoSprite(Renderer renderer, LandscapeContext landscapeContext, HorizonSettings depthInfo, BitmapTexture texture, BitmapTexture depthTexture, BitmapTexture parallaxTexture) {
        this.myRenderer = renderer;
        this.landscapeContext = landscapeContext;
        this.myDepthInfo = depthInfo;
        this.myTexture = texture;
        this.myDepthTexture = depthTexture;
        this.myParallaxTexture = parallaxTexture;
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
    }

    /**
     * Releases any previous shader before requesting one with the current defines, then allocates
     * direct native-order buffers, the form GLES client-side arrays need: 6 shorts (12 bytes) and
     * 32 floats (128 bytes).
     */
    private void createProgramAndUpload() {
        invalidate();
        Shader shader = this.shader;
        if (shader != null) {
            this.renderer.getShaderManager().releaseShader(shader, false);
        }
        final GlRenderer glRenderer = (GlRenderer) this.myRenderer;
        HashSet<String> hashSet = new HashSet<>();
        hashSet.add("PRECISION_ADJUSTMENT_K 1000.0");
        if (this.myIsParallaxEnabled) {
            hashSet.add("PARALLAX");
        }
        if (this.myDepthTexture != null) {
            hashSet.add("WITH_DEPTH");
        }
        this.shader = glRenderer.getShaderManager().requestShader(Resources.DEFAULT, glRenderer, "shaders/photo_sprite.glsl", hashSet);
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        this.myIndexBuffer = ByteBuffer.allocateDirect(this.myIndices.length * 2).order(byteOrder).asShortBuffer();
        this.myVertexBuffer = ByteBuffer.allocateDirect(this.myVertices.length * 4).order(byteOrder).asFloatBuffer();
    }

    @Override
    public void doRender(float[] pvmMatrix) {
        // Nothing is drawn before doInit has allocated the buffers.
        if (!isVisible() || this.myVertexBuffer == null) {
            return;
        }

        GlDebug.checkError("PhotoSprite.doRender()");
        // With an unloaded photo texture the frame is skipped after a warning.
        if (!this.myTexture.isLoaded()) {
            RsLog.warn("PhotoSprite, texture bind error");
            return;
        }
        // Texture units: 0 photo, 1 depth, 2 parallax.
        this.myTexture.bind(0);
        if (this.myDepthTexture != null) {
            this.myDepthTexture.bind(1);
        }
        if (this.myIsParallaxEnabled) {
            this.myParallaxTexture.bind(2);
        }
        // Rebuilding here means many setter calls between frames cost a single rebuild.
        if (this.myIsInvalid) {
            validate();
        }

        this.shader.use();
        if (this.myDepthTexture != null) {
            HorizonSettings depthInfo = this.myDepthInfo;
            float horizonMeters = depthInfo.getHorizonMeters();
            this.shader.setUniform1f("nearMeters", depthInfo.getNearMeters() / PRECISION_ADJUSTMENT_K);
            this.shader.setUniform1f("farMeters", depthInfo.getFarMeters() / PRECISION_ADJUSTMENT_K);
            this.shader.setUniform1f("horizonStartDepth", depthInfo.getHorizonStartDepth());
            this.shader.setUniform1f("horizonMeters", horizonMeters / PRECISION_ADJUSTMENT_K);
            this.shader.setUniform1f("visibilityK", this.myVisibilityK);
            this.shader.setUniform3fv("airColor", new float[]{this.myAirColor[0], this.myAirColor[1], this.myAirColor[2]}, 1);
        }
        if (this.myIsParallaxEnabled) {
            // Offset is sent as a fraction of the texture size, e.g. 20 px on a 1000 px wide photo
            // becomes 0.02.
            this.shader.setUniform2fv("offset", new float[]{this.myParallaxOffset.x / this.myTexture.getWidth(), this.myParallaxOffset.y / this.myTexture.getHeight()}, 1);
            this.shader.setUniform1f("focus", this.myParallaxFocus);
        }

        this.shader.setUniformMatrix4fv("uMVMatrix", pvmMatrix, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        // Stride 32 bytes; FloatBuffer positions count floats, so 0, 2 and 4 select position, UV
        // and color (byte offsets 0, 8 and 16) within each vertex.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(4));
        this.myIndexBuffer.position(0);
        // Draws all 6 indices, the buffer's capacity.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.myIndexBuffer);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GlDebug.checkError("after PhotoSprite.doRender()");
    }

    @Override
    protected void doStageAdded() {
        invalidate();
        // Registered only while on stage and removed again in doStageRemoved.
        this.landscapeContext.onStageChange.add(this.onStageChange);
        super.doStageAdded();
    }

    @Override
    protected void doStageRemoved() {
        this.landscapeContext.onStageChange.remove(this.onStageChange);
        super.doStageRemoved();
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Besides the inherited test, any point strictly inside the photo's bounds counts; the
        // edges and the parallax margin do not.
        if (super.hitTest(x, y)) {
            return true;
        }
        float width = this.myTexture.getWidth();
        float height = this.myTexture.getHeight();
        return x > 0.0f && x < width && y > 0.0f && y < height;
    }

    @Override
    public void invalidateWorldAlpha() {
        super.invalidateWorldAlpha();
        // World alpha is baked into the vertex alpha, so the vertices must be rebuilt.
        this.myIsInvalid = true;
    }

    public void setParallaxFocus(float value) {
        // NaN is rejected, and only a changed value marks the sprite invalid.
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("focus must not be NaN");
        } else if (this.myParallaxFocus != value) {
            this.myParallaxFocus = value;
            this.invalidate();
        }
    }

    public float getParallaxFocus() {
        return myParallaxFocus;
    }

    /**
     * The offset is uploaded as a uniform on every render, so no vertex rebuild is needed.
     */
    public void setParallaxOffset(float offsetX, float offsetY) {
        if (this.myParallaxOffset.x != offsetX || this.myParallaxOffset.y != offsetY) {
            this.myParallaxOffset.x = offsetX;
            this.myParallaxOffset.y = offsetY;
        }
    }

    /**
     * Radius moves the quad's corners, so the vertices are rebuilt. If parallax is switched before
     * init, doInit builds the shader with the current flag.
     */
    public void setParallaxRadius(float radiusX, float radiusY) {
        if (this.myParallaxRadius.x != radiusX || this.myParallaxRadius.y != radiusY) {
            this.myParallaxRadius.x = radiusX;
            this.myParallaxRadius.y = radiusY;
            boolean isParallaxEnabled = this.myParallaxTexture != null && (radiusX != 0.0f || radiusY != 0.0f);
            if (this.myIsParallaxEnabled != isParallaxEnabled) {
                this.myIsParallaxEnabled = isParallaxEnabled;
                // The shader has the PARALLAX define only when it is built with parallax enabled.
                if (this.shader != null) {
                    createProgramAndUpload();
                }
            }
            this.invalidate();
        }
    }

    @Override
    public void updateColorTransform() {
        invalidate();
        Container parent = this.parent;
        if (parent != null) {
            setCompositeColorTransform(parent.getCompositeColorTransform());
        }
    }
}
