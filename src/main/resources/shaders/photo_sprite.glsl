// Photo sprite: the photo, tinted by the vertex colour; with WITH_DEPTH the air colour covers the
// distance that the depth map gives; with PARALLAX the depth map shifts the photo by offset.
#ifdef VERTEX
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute vec4 aColor;
uniform mat4 uMVMatrix;
varying vec2 vTexCoord;
varying vec4 vColor;

void main() {
    vTexCoord = aTexCoord;
    vColor = aColor;
    gl_Position = uMVMatrix * vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uDepthTexture;
uniform sampler2D uParallaxTexture;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonStartDepth;
uniform float horizonMeters;
uniform float visibilityK;
uniform vec3 airColor;
uniform vec2 offset;
uniform float focus;
varying vec2 vTexCoord;
varying vec4 vColor;

void main() {
    vec2 uv = vTexCoord;
#ifdef PARALLAX
    float nearness = texture2D(uParallaxTexture, uv).r;
    uv += offset * (nearness - focus);
#endif
    vec4 color = texture2D(uTexture, uv) * vColor;
#ifdef WITH_DEPTH
    float depth = texture2D(uDepthTexture, uv).r;
    float meters = depth >= horizonStartDepth ? horizonMeters : mix(nearMeters, farMeters, depth);
    float air = 1.0 - exp(-visibilityK * meters * PRECISION_ADJUSTMENT_K / 1000.0);
    color.rgb = mix(color.rgb, airColor * color.a, air);
#endif
    gl_FragColor = color;
}
#endif
