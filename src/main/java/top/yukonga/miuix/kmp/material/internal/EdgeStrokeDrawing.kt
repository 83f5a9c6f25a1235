package top.yukonga.miuix.kmp.material.internal

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.material.DefaultRuntimeShaderCache
import top.yukonga.miuix.kmp.material.EdgeLightSource
import top.yukonga.miuix.kmp.material.EdgePeak
import top.yukonga.miuix.kmp.material.EdgeStroke
import top.yukonga.miuix.kmp.material.RuntimeShader
import top.yukonga.miuix.kmp.material.ShaderBrushCache
import top.yukonga.miuix.kmp.material.asBrush
import top.yukonga.miuix.kmp.material.isRuntimeShaderBrushImmutable
import top.yukonga.miuix.kmp.material.isRuntimeShaderSupported
import top.yukonga.miuix.kmp.material.setSilhouetteRadiiUniforms
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * This is the point that light x/y positions are measured from, both for the light direction and
 * for the blend axis.
 */
internal const val LIGHT_REF_X = 0.5f
internal const val LIGHT_REF_Y = 0.7f

/**
 * App-wide `RuntimeShader` compile cache, shared by the edge-stroke drawers.
 */
internal val sharedShaderCache = DefaultRuntimeShaderCache()

/**
 * Draws the Miuix edge-light stroke over [shape] (full-canvas rect, stroke hugging the outline). No-op when runtime
 * shaders are not supported. When [brushCache] is non-null and brushes are immutable, a matching render brush is reused
 * until any of its inputs change, else a fresh brush is recorded and stored.
 */
internal fun DrawScope.drawEdgeStrokeShape(
    shape: CornerBasedShape,
    smoothing: Float,
    stroke: EdgeStroke,
    alpha: Float,
    brushCache: ShaderBrushCache? = null,
) {
    // Zero width or zero alpha draws nothing, so this returns before any shader is obtained or any
    // radius is resolved.
    if (stroke.width <= 0.dp || alpha <= 0f || !isRuntimeShaderSupported()) return
    // Only the full-canvas rect (uv in 0..1) is used; a degenerate layout yields a non-finite uv (div by 0). Guard it.
    val widthPx = size.width
    val heightPx = size.height
    // A zero or negative size would divide by zero in the uv mapping, so drawing stops here.
    if (widthPx <= 0f || heightPx <= 0f) return

    val renderBrush = if (brushCache != null) {
        // The corner radii are resolved to px once and used as part of the cache key. The density / layoutDirection
        // inputs feed the corner resolution, so they are part of the key too.
        val fill = Color.Unspecified
        // The key holds smoothing clamped to 0..1, and this clamped value is compared against the
        // cache.
        val fillSmoothing = smoothing.coerceIn(0f, 1f)
        val r0 = shape.topStart.toPx(size, this)
        val r1 = shape.topEnd.toPx(size, this)
        val r2 = shape.bottomEnd.toPx(size, this)
        val r3 = shape.bottomStart.toPx(size, this)
        if (!isRuntimeShaderBrushImmutable()) {
            // Brush not guaranteed immutable -> rebuild every frame, never cache.
            buildEdgeStrokeBrush(r0, r1, r2, r3, smoothing, widthPx, heightPx, stroke, alpha)
        } else {
            val cached = brushCache.brush
            // The cached brush is only valid while every input that feeds it (canvas size, density, layout direction,
            // corner radii, smoothing, alpha, stroke) is unchanged. Otherwise build a fresh one and stamp the key.
            if (cached == null ||
                brushCache.width != size.width || brushCache.height != size.height ||
                brushCache.density != density || brushCache.layoutDirection != layoutDirection ||
                brushCache.r0 != r0 || brushCache.r1 != r1 || brushCache.r2 != r2 || brushCache.r3 != r3 ||
                brushCache.smoothing != fillSmoothing ||
                brushCache.alpha != alpha ||
                brushCache.surface != fill || brushCache.stroke != stroke ||
                // Defensive: this drawer only stamps shape/alpha/stroke (the nulls are its invariants). These catch a
                // caller that reuses the same cache for the style/shadow/fused brush.
                brushCache.style != null || brushCache.shadow != null || brushCache.fused
            ) {
                buildEdgeStrokeBrush(r0, r1, r2, r3, smoothing, widthPx, heightPx, stroke, alpha).also { newBrush ->
                    brushCache.width = size.width
                    brushCache.height = size.height
                    brushCache.density = density
                    brushCache.layoutDirection = layoutDirection
                    brushCache.r0 = r0; brushCache.r1 = r1; brushCache.r2 = r2; brushCache.r3 = r3
                    brushCache.smoothing = fillSmoothing
                    brushCache.alpha = alpha
                    brushCache.surface = fill; brushCache.stroke = stroke
                    // These are cleared so the defensive style/shadow/fused check passes on the
                    // next call and the brush can be reused.
                    brushCache.style = null; brushCache.shadow = null; brushCache.fused = false
                    // The brush is stored only after every key field has been stamped.
                    brushCache.brush = newBrush
                }
            } else {
                cached
            }
        }
    } else {
        buildEdgeStrokeBrush(
            r0 = shape.topStart.toPx(size, this),
            r1 = shape.topEnd.toPx(size, this),
            r2 = shape.bottomEnd.toPx(size, this),
            r3 = shape.bottomStart.toPx(size, this),
            smoothing, widthPx, heightPx, stroke, alpha,
        )
    }

    // The rect covers the whole canvas. The shader confines the stroke to the shape outline.
    drawRect(brush = renderBrush, blendMode = stroke.blendMode)
}

/**
 * Obtains the edge-stroke program for the stroke's peak from [sharedShaderCache], binds the silhouette radii and the
 * edge-light uniforms, and wraps it in a brush.
 */
private fun DrawScope.buildEdgeStrokeBrush(
    r0: Float,
    r1: Float,
    r2: Float,
    r3: Float,
    smoothing: Float,
    widthPx: Float,
    heightPx: Float,
    stroke: EdgeStroke,
    alpha: Float,
): ShaderBrush {
    val programKey = edgeStrokeShader(stroke.peak)
    // Programs are compiled once per peak key and shared by every drawer through
    // sharedShaderCache.
    val runtimeShader = sharedShaderCache.obtainRuntimeShader(programKey.key, programKey.source)
    runtimeShader.setSilhouetteRadiiUniforms(
        layoutDirection = layoutDirection,
        size = size,
        topStartPx = r0,
        topEndPx = r1,
        bottomEndPx = r2,
        bottomStartPx = r3,
        smoothing = smoothing,
    )
    runtimeShader.setEdgeStrokeUniforms(widthPx, heightPx, stroke, alpha, this)
    return runtimeShader.asBrush()
}

/**
 * Writes the edge-light and stroke uniforms. The shape silhouette uniforms are the caller's job.
 */
internal fun RuntimeShader.setEdgeStrokeUniforms(
    widthPx: Float,
    heightPx: Float,
    stroke: EdgeStroke,
    alpha: Float,
    density: Density,
) {
    val halfX = widthPx * 0.5f
    val halfY = heightPx * 0.5f
    val minHalf = halfX.coerceAtMost(halfY)
    // Half view size is floored per axis; stroke width and bevel get a 0.5 px guard band, converted with the
    // caller's density.
    val strokePx = with(density) { stroke.width.toPx() }
    val bevelPx = with(density) { stroke.bevel.toPx() }
    // Each axis is floored on its own. For example, a width of 101 gives a halfX of 50.5, floored
    // to 50.
    setFloatUniform("in_halfViewFloor", floor(halfX), floor(halfY))
    // The stroke band is capped at the smaller half-extent, so it can't cross the centre. For
    // example, on a 100x40 canvas a 30 px stroke gives 30.5, which is clamped to 20.
    setFloatUniform("in_strokeBand", (strokePx + 0.5f).coerceAtMost(minHalf), bevelPx + 0.5f)
    setFloatUniform("in_strokeColor", stroke.color.red, stroke.color.green, stroke.color.blue, stroke.color.alpha)
    setFloatUniform("in_strokeAlpha", alpha)
    setEdgeLightUniform("in_light1", "in_light1Color", stroke.primary)
    setEdgeLightUniform("in_light2", "in_light2Color", stroke.secondary)
    when (stroke.peak) {
        // Only the Axial program reads axis1 and axis2.
        EdgePeak.Axial -> {
            // One blend axis per light.
            setEdgeAxisUniform("axis1", stroke.primary, fallbackY = -1f)
            // The fallbacks point in opposite directions (-1 for primary, +1 for secondary), so
            // two degenerate lights still get distinct axes.
            setEdgeAxisUniform("axis2", stroke.secondary, fallbackY = 1f)
        }

        // Vertical/Dual have no axis uniforms.
        EdgePeak.Vertical, EdgePeak.Dual -> Unit
    }
}

/**
 * Writes a directional light's unit direction packed with its effective intensity (color alpha * intensity), and the
 * light color. Direction = (light - (LIGHT_REF_X, LIGHT_REF_Y, 0)) normalized.
 */
internal fun RuntimeShader.setEdgeLightUniform(directionName: String, colorName: String, light: EdgeLightSource) {
    val dx = light.x - LIGHT_REF_X
    val dy = light.y - LIGHT_REF_Y
    val dz = light.z
    // The 1e-6 floor keeps the division finite when the light sits exactly on the reference point
    // with z = 0. The direction then comes out as (0, 0, 0) instead of NaN.
    val length = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1e-6f)
    setFloatUniform(directionName, dx / length, dy / length, dz / length, light.color.alpha * light.intensity)
    // The w component is 0 here because the light's effective intensity already travels in the w
    // of the direction uniform.
    setFloatUniform(colorName, light.color.red, light.color.green, light.color.blue, 0f)
}

/**
 * Writes the normalized (light.xy - LIGHT_REF) blend axis for one light. Degenerate (dx,dy ~ (0,0)): falls back to
 * (0, [fallbackY]).
 */
internal fun RuntimeShader.setEdgeAxisUniform(name: String, light: EdgeLightSource, fallbackY: Float) {
    val dx = light.x - LIGHT_REF_X
    val dy = light.y - LIGHT_REF_Y
    val length = sqrt(dx * dx + dy * dy)
    // Only x and y are tested, so z has no effect on the axis. A light at (0.5, 0.7) uses the
    // fallback whatever its z.
    if (length > 1e-3f) {
        setFloatUniform(name, dx / length, dy / length)
    } else {
        setFloatUniform(name, 0f, fallbackY)
    }
}
