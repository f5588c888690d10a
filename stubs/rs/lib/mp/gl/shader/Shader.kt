// Stand-in for the maker's GL shaders: a shader keeps its source, defines and uniforms; nothing
// is compiled on a GPU.
package rs.lib.mp.gl.shader

import rs.lib.mp.Resources
import rs.lib.mp.gl.render.GlRenderer

class Shader(val source: String, val defines: Set<String>) {
    val uniforms = HashMap<String, Any>()

    fun use() {
    }

    fun setUniform1f(name: String, value: Float) {
        uniforms[name] = value
    }

    fun setUniform2fv(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value
    }

    fun setUniform3fv(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value
    }

    fun setUniformMatrix4fv(name: String, value: FloatArray, count: Int) {
        uniforms[name] = value
    }
}

class ShaderManager {
    fun requestShader(resources: Resources, renderer: GlRenderer, path: String, defines: Set<String>) =
        Shader(resources.readText(path), defines)

    fun releaseShader(shader: Shader, immediately: Boolean) {
    }
}
