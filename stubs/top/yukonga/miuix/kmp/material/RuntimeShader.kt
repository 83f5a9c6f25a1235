// Stand-in for the miuix UI library's runtime-shader wrapper (top.yukonga.miuix.kmp.material),
// handing on to android.graphics.RuntimeShader (API 33+). The wrapper records its float uniforms;
// asBrush() compiles its own android shader with them, since that class has no copy constructor,
// so a brush keeps its uniforms when the shared wrapper is set up for another draw.
package top.yukonga.miuix.kmp.material

import android.os.Build
import androidx.compose.ui.graphics.ShaderBrush

class RuntimeShader(val source: String) {
    private val floatUniforms = LinkedHashMap<String, FloatArray>()

    val uniforms: Map<String, FloatArray> get() = floatUniforms

    fun setFloatUniform(name: String, value: Float) = set(name, value)
    fun setFloatUniform(name: String, v1: Float, v2: Float) = set(name, v1, v2)
    fun setFloatUniform(name: String, v1: Float, v2: Float, v3: Float) = set(name, v1, v2, v3)
    fun setFloatUniform(name: String, v1: Float, v2: Float, v3: Float, v4: Float) = set(name, v1, v2, v3, v4)

    private fun set(name: String, vararg values: Float) {
        floatUniforms[name] = values
    }

    internal fun toAndroidShader() = android.graphics.RuntimeShader(source).apply {
        for ((name, values) in floatUniforms) setFloatUniform(name, values)
    }
}

fun RuntimeShader.asBrush(): ShaderBrush = ShaderBrush(toAndroidShader())

fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= 33

/** True: every brush from [asBrush] holds its own compiled copy of the uniforms. */
fun isRuntimeShaderBrushImmutable(): Boolean = true

/** Keeps one [RuntimeShader] per key, so each program is set up once and shared. */
class DefaultRuntimeShaderCache {
    private val shaders = HashMap<String, RuntimeShader>()

    fun obtainRuntimeShader(key: String, source: String): RuntimeShader =
        synchronized(shaders) { shaders.getOrPut(key) { RuntimeShader(source) } }
}
