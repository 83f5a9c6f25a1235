/*
 * Draws the glass overlay passes (rim light, edge caustic, silhouette mask and drop shadow), each
 * as one rect filled with a runtime-shader brush whose uniforms describe a rounded, smoothed
 * silhouette. Each public draw function returns early on an empty size, on non-positive alpha
 * where it takes one, or when runtime shaders are unsupported. It then resolves the four corner
 * radii in pixels and either builds a fresh brush or reuses the one held in a ShaderBrushCache.
 * Reuse only happens when runtime shader brushes are immutable and every recorded input matches,
 * and the stroke, style, shadow and fused fields also record which pass filled the cache. Every
 * builder writes its shape through setSilhouetteRadiiUniforms and obtains its program from
 * sharedShaderCache by a string key.
 */
package top.yukonga.miuix.kmp.material

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.PI
import kotlin.math.min
import top.yukonga.miuix.kmp.material.internal.GLASS_MASK_SHADER
import top.yukonga.miuix.kmp.material.internal.GLASS_RIM_SHADER
import top.yukonga.miuix.kmp.material.internal.GLASS_SHADOW_SHADER
import top.yukonga.miuix.kmp.material.internal.glassEdgeShader
import top.yukonga.miuix.kmp.material.internal.setEdgeStrokeUniforms
import top.yukonga.miuix.kmp.material.internal.sharedShaderCache

/**
 * Draws the glass rim light over the silhouette with additive blending, using a
 * silhouette-space `RuntimeShader`. [alpha] scales the whole effect; nothing is drawn when blur
 * is disabled (`unShade >= 0.999`).
 */
public fun DrawScope.drawGlassRim(
    shape: GlassShape,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
) {
    // Passing no cache means a new brush is built on every call.
    drawGlassRim(shape, style, surface, alpha, null)
}

/**
 * Same as the overload above, but can reuse a brush kept in brushCache across frames.
 */
public fun DrawScope.drawGlassRim(
    shape: GlassShape,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
    brushCache: ShaderBrushCache?,
) {
    // A zero alpha or an empty box would draw nothing, so it leaves before any shader work.
    if (alpha <= 0f || size.width <= 0f || size.height <= 0f) return
    if (style.background.unShade >= 0.999f) return // 禁用模糊时不绘制边缘光
    if (!isRuntimeShaderSupported()) return

    // On the cache path the radii are resolved once and serve both as the cache key and as the
    // shader inputs.
    val brush = if (brushCache != null) {
        val smoothing = shape.smoothing
        val r0 = shape.topStart.toPx(size, this)
        val r1 = shape.topEnd.toPx(size, this)
        val r2 = shape.bottomEnd.toPx(size, this)
        val r3 = shape.bottomStart.toPx(size, this)
        // The key stores smoothing clamped the same way setSilhouetteRadiiUniforms clamps the
        // uniform, so for example 1.5 and 2 both key as 1 and share a brush.
        val smoothingClamped = smoothing.coerceIn(0f, 1f)
        // When brushes are mutable the cache is neither read nor written, and a new brush is built
        // on each draw.
        if (!isRuntimeShaderBrushImmutable()) {
            buildGlassRimBrush(shape, r0, r1, r2, r3, style, surface, alpha)
        } else {
            // Reuse the cached brush only while every input it was built from is unchanged
            val cached = brushCache.brush
            // The fixed-value checks reject a brush left by another pass: a non-null stroke or
            // fused=true means the edge pass filled it, and a non-null shadow means the shadow
            // pass did.
            if (cached == null ||
                brushCache.width != size.width ||
                brushCache.height != size.height ||
                brushCache.density != density ||
                brushCache.layoutDirection != layoutDirection ||
                brushCache.r0 != r0 ||
                brushCache.r1 != r1 ||
                brushCache.r2 != r2 ||
                brushCache.r3 != r3 ||
                brushCache.smoothing != smoothingClamped ||
                brushCache.alpha != alpha ||
                brushCache.surface != surface ||
                brushCache.stroke != null ||
                brushCache.style != style ||
                brushCache.shadow != null ||
                brushCache.fused
            ) {
                // Every key field is recorded together with the brush, so the next call can tell
                // whether anything changed since it was built.
                buildGlassRimBrush(shape, r0, r1, r2, r3, style, surface, alpha).also { built ->
                    brushCache.width = size.width
                    brushCache.height = size.height
                    brushCache.density = density
                    brushCache.layoutDirection = layoutDirection
                    brushCache.r0 = r0
                    brushCache.r1 = r1
                    brushCache.r2 = r2
                    brushCache.r3 = r3
                    brushCache.smoothing = smoothingClamped
                    brushCache.alpha = alpha
                    brushCache.surface = surface
                    brushCache.stroke = null
                    brushCache.style = style
                    brushCache.shadow = null
                    brushCache.fused = false
                    brushCache.brush = built
                }
            } else {
                cached
            }
        }
    } else {
        // Without a cache the radii are resolved inline and passed straight to the builder.
        buildGlassRimBrush(
            shape,
            shape.topStart.toPx(size, this),
            shape.topEnd.toPx(size, this),
            shape.bottomEnd.toPx(size, this),
            shape.bottomStart.toPx(size, this),
            style,
            surface,
            alpha,
        )
    }
    // The brush fills the whole bounds and the shader decides where the rim shows; Plus adds that
    // light onto the pixels already drawn.
    drawRect(brush = brush, blendMode = BlendMode.Plus)
}

/**
 * Builds the rim brush from radii the caller has already resolved, so the cached and uncached
 * paths upload identical values.
 */
private fun DrawScope.buildGlassRimBrush(
    shape: GlassShape,
    r0: Float,
    r1: Float,
    r2: Float,
    r3: Float,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
): ShaderBrush {
    val shader = sharedShaderCache.obtainRuntimeShader(
        key = "MiuixGlassRim",
        source = GLASS_RIM_SHADER,
    )
    // Rim width scales with density relative to the source density, at least 1px and at most half the smaller side.
    val highlightPx = (
        style.edge.width * density / GlassDefaults.sourceDensity
    )
        .coerceAtLeast(1f)
        .coerceAtMost(size.minDimension * 0.5f)
    shader.setSilhouetteRadiiUniforms(layoutDirection, size, r0, r1, r2, r3, shape.smoothing)
    shader.setRimUniforms(style, surface, alpha, highlightPx)
    // The brush wraps the shader after all its uniforms have been written.
    return shader.asBrush()
}

/**
 * Draws [stroke]'s edge caustic over the glass silhouette with additive blending, using the
 * edge shader selected by [EdgeStroke.peak] together with the rim uniforms of [style].
 * [alpha] scales the whole effect.
 */
public fun DrawScope.drawGlassEdge(
    shape: GlassShape,
    stroke: EdgeStroke,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
) {
    drawGlassEdge(shape, stroke, style, surface, alpha, null)
}

/**
 * Edge-caustic overload with an optional brush cache, keyed the same way as the rim pass plus the
 * stroke.
 */
public fun DrawScope.drawGlassEdge(
    shape: GlassShape,
    stroke: EdgeStroke,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
    brushCache: ShaderBrushCache?,
) {
    // Unlike the rim pass, it does not return when blur is disabled; setRimUniforms then zeroes
    // the rim depth, while the stroke uniforms still receive the caller's alpha.
    if (alpha <= 0f || size.width <= 0f || size.height <= 0f) return
    if (!isRuntimeShaderSupported()) return

    val brush = if (brushCache != null) {
        val smoothing = shape.smoothing
        val r0 = shape.topStart.toPx(size, this)
        val r1 = shape.topEnd.toPx(size, this)
        val r2 = shape.bottomEnd.toPx(size, this)
        val r3 = shape.bottomStart.toPx(size, this)
        val smoothingClamped = smoothing.coerceIn(0f, 1f)
        if (!isRuntimeShaderBrushImmutable()) {
            buildGlassEdgeBrush(shape, r0, r1, r2, r3, stroke, style, surface, alpha)
        } else {
            val cached = brushCache.brush
            // Edge entries are marked fused=true, and every other pass marks its entries false, so
            // this pass rejects any brush left by them even when the other fields match.
            if (cached == null ||
                brushCache.width != size.width ||
                brushCache.height != size.height ||
                brushCache.density != density ||
                brushCache.layoutDirection != layoutDirection ||
                brushCache.r0 != r0 ||
                brushCache.r1 != r1 ||
                brushCache.r2 != r2 ||
                brushCache.r3 != r3 ||
                brushCache.smoothing != smoothingClamped ||
                brushCache.alpha != alpha ||
                brushCache.surface != surface ||
                brushCache.stroke != stroke ||
                brushCache.style != style ||
                brushCache.shadow != null ||
                !brushCache.fused
            ) {
                buildGlassEdgeBrush(shape, r0, r1, r2, r3, stroke, style, surface, alpha).also { built ->
                    brushCache.width = size.width
                    brushCache.height = size.height
                    brushCache.density = density
                    brushCache.layoutDirection = layoutDirection
                    brushCache.r0 = r0
                    brushCache.r1 = r1
                    brushCache.r2 = r2
                    brushCache.r3 = r3
                    brushCache.smoothing = smoothingClamped
                    brushCache.alpha = alpha
                    brushCache.surface = surface
                    brushCache.stroke = stroke
                    brushCache.style = style
                    brushCache.shadow = null
                    brushCache.fused = true
                    brushCache.brush = built
                }
            } else {
                cached
            }
        }
    } else {
        buildGlassEdgeBrush(
            shape,
            shape.topStart.toPx(size, this),
            shape.topEnd.toPx(size, this),
            shape.bottomEnd.toPx(size, this),
            shape.bottomStart.toPx(size, this),
            stroke,
            style,
            surface,
            alpha,
        )
    }
    drawRect(brush = brush, blendMode = BlendMode.Plus)
}

private fun DrawScope.buildGlassEdgeBrush(
    shape: GlassShape,
    r0: Float,
    r1: Float,
    r2: Float,
    r3: Float,
    stroke: EdgeStroke,
    style: GlassStyle,
    surface: Color,
    alpha: Float,
): ShaderBrush {
    // The key and source come from the stroke's peak, so strokes with different peaks can use
    // different cached programs.
    val edgeShader = glassEdgeShader(stroke.peak)
    val shader = sharedShaderCache.obtainRuntimeShader(
        key = edgeShader.key,
        source = edgeShader.source,
    )
    shader.setSilhouetteRadiiUniforms(layoutDirection, size, r0, r1, r2, r3, shape.smoothing)
    // The stroke uniforms receive the unpadded size, the alpha and this scope for any unit
    // conversion they need.
    shader.setEdgeStrokeUniforms(size.width, size.height, stroke, alpha, this)
    // The rim width is computed exactly as in buildGlassRimBrush, so the edge and rim passes agree
    // on the highlight band.
    shader.setRimUniforms(
        style,
        surface,
        alpha,
        (
            style.edge.width *
                density /
                GlassDefaults.sourceDensity
        ).coerceAtLeast(1f).coerceAtMost(size.minDimension * 0.5f),
    )
    return shader.asBrush()
}

/**
 * Uploads the lighting uniforms shared by the rim and edge shaders; edge is the rim width in
 * pixels, already clamped by the caller.
 */
private fun RuntimeShader.setRimUniforms(
    style: GlassStyle,
    surface: Color,
    alpha: Float,
    edge: Float,
) {
    // 禁用模糊(unShade>=0.999)时边缘光深度归零
    val effectiveAlpha = if (style.background.unShade >= 0.999f) 0f else alpha
    // pow is floored at 0.01, so a zero or negative value reaches the shader as 0.01.
    setFloatUniform(
        "in_rimEdge",
        edge,
        style.edge.pow.coerceAtLeast(0.01f),
        effectiveAlpha,
        0f,
    )
    // angleRange is multiplied by π before upload, so for example 0.25 arrives as about 0.785.
    setFloatUniform(
        "in_lightDir",
        style.light.directionX,
        style.light.directionY,
        style.light.directionZ,
        style.light.angleRange * PI.toFloat(),
    )
    // The last two components are unused and sent as 0.
    setFloatUniform(
        "in_lightAmt",
        style.light.intensity,
        style.light.oppositeIntensity,
        0f,
        0f,
    )
    // Only the surface RGB is sent, and the fourth component is fixed at 1 whatever the surface
    // alpha is.
    setFloatUniform(
        "in_surface",
        surface.red,
        surface.green,
        surface.blue,
        1f,
    )
}

/**
 * Clips the content beneath a glass silhouette to the silhouette shape — `DstIn` keeps the
 * destination where the mask alpha is high (inside the shape) and removes it outside. The mask
 * uses the same silhouette uniforms as the other glass passes.
 */
public fun DrawScope.drawGlassMask(shape: GlassShape) {
    drawGlassMask(shape, null)
}

/**
 * Has no alpha parameter, so only an empty size or missing shader support stops the draw.
 */
public fun DrawScope.drawGlassMask(shape: GlassShape, brushCache: ShaderBrushCache?) {
    if (size.width <= 0f || size.height <= 0f) return
    if (!isRuntimeShaderSupported()) return

    val brush = if (brushCache != null) {
        val smoothing = shape.smoothing
        val r0 = shape.topStart.toPx(size, this)
        val r1 = shape.topEnd.toPx(size, this)
        val r2 = shape.bottomEnd.toPx(size, this)
        val r3 = shape.bottomStart.toPx(size, this)
        val smoothingClamped = smoothing.coerceIn(0f, 1f)
        if (!isRuntimeShaderBrushImmutable()) {
            buildGlassMaskBrush(shape, r0, r1, r2, r3)
        } else {
            val cached = brushCache.brush
            // Mask entries record fixed values (alpha 1, surface Unspecified, style null), so a
            // rim or shadow brush with the same geometry is never taken for a mask.
            if (cached == null ||
                brushCache.width != size.width ||
                brushCache.height != size.height ||
                brushCache.density != density ||
                brushCache.layoutDirection != layoutDirection ||
                brushCache.r0 != r0 ||
                brushCache.r1 != r1 ||
                brushCache.r2 != r2 ||
                brushCache.r3 != r3 ||
                brushCache.smoothing != smoothingClamped ||
                brushCache.alpha != 1f ||
                brushCache.surface != Color.Unspecified ||
                brushCache.stroke != null ||
                brushCache.style != null ||
                brushCache.shadow != null ||
                brushCache.fused
            ) {
                buildGlassMaskBrush(shape, r0, r1, r2, r3).also { built ->
                    brushCache.width = size.width
                    brushCache.height = size.height
                    brushCache.density = density
                    brushCache.layoutDirection = layoutDirection
                    brushCache.r0 = r0
                    brushCache.r1 = r1
                    brushCache.r2 = r2
                    brushCache.r3 = r3
                    brushCache.smoothing = smoothingClamped
                    brushCache.alpha = 1f
                    brushCache.surface = Color.Unspecified
                    brushCache.stroke = null
                    brushCache.style = null
                    brushCache.shadow = null
                    brushCache.fused = false
                    brushCache.brush = built
                }
            } else {
                cached
            }
        }
    } else {
        buildGlassMaskBrush(
            shape,
            shape.topStart.toPx(size, this),
            shape.topEnd.toPx(size, this),
            shape.bottomEnd.toPx(size, this),
            shape.bottomStart.toPx(size, this),
        )
    }
    // DstIn keeps what is already drawn, scaled by the mask's alpha, so content outside the
    // silhouette is removed.
    drawRect(brush = brush, blendMode = BlendMode.DstIn)
}

/**
 * The mask needs only the silhouette uniforms; it has no lighting or colour inputs.
 */
private fun DrawScope.buildGlassMaskBrush(
    shape: GlassShape,
    r0: Float,
    r1: Float,
    r2: Float,
    r3: Float,
): ShaderBrush {
    val shader = sharedShaderCache.obtainRuntimeShader(
        key = "MiuixGlassMask",
        source = GLASS_MASK_SHADER,
    )
    shader.setSilhouetteRadiiUniforms(layoutDirection, size, r0, r1, r2, r3, shape.smoothing)
    return shader.asBrush()
}

/**
 * Draws a drop shadow that follows the glass silhouette. Radius and offset scale with density
 * relative to the source density; the drawn rect extends past the bounds by the shadow radius
 * so the shadow can spill outside the slot.
 */
public fun DrawScope.drawGlassShadow(
    shape: GlassShape,
    shadow: GlassShadow,
    alpha: Float,
) {
    drawGlassShadow(shape, shadow, alpha, null)
}

/**
 * Shadow overload with an optional brush cache; the shadow itself is part of the cache key.
 */
public fun DrawScope.drawGlassShadow(shape: GlassShape, shadow: GlassShadow, alpha: Float, brushCache: ShaderBrushCache?) {
    if (alpha <= 0f || size.width <= 0f || size.height <= 0f) return
    if (!isRuntimeShaderSupported()) return

    // 阴影半径和偏移随密度缩放
    val densityScale = density / GlassDefaults.sourceDensity
    // The radius is floored at 1px, so for example radius 4 at a density scale of 0.2 gives 0.8,
    // which becomes 1.
    val r = (shadow.radius * densityScale).coerceAtLeast(1f)
    val dx = shadow.offsetX * densityScale
    val dy = shadow.offsetY * densityScale

    val brush = if (brushCache != null) {
        val smoothing = shape.smoothing
        val r0 = shape.topStart.toPx(size, this)
        val r1 = shape.topEnd.toPx(size, this)
        val r2 = shape.bottomEnd.toPx(size, this)
        val r3 = shape.bottomStart.toPx(size, this)
        val smoothingClamped = smoothing.coerceIn(0f, 1f)
        if (!isRuntimeShaderBrushImmutable()) {
            buildGlassShadowBrush(shape, r0, r1, r2, r3, shadow, alpha, r, dx, dy)
        } else {
            val cached = brushCache.brush
            // r, dx and dy are not stored in the cache, but they follow from shadow and density,
            // which are compared, so a matching entry implies the same values.
            if (cached == null ||
                brushCache.width != size.width ||
                brushCache.height != size.height ||
                brushCache.density != density ||
                brushCache.layoutDirection != layoutDirection ||
                brushCache.r0 != r0 ||
                brushCache.r1 != r1 ||
                brushCache.r2 != r2 ||
                brushCache.r3 != r3 ||
                brushCache.smoothing != smoothingClamped ||
                brushCache.alpha != alpha ||
                brushCache.surface != Color.Unspecified ||
                brushCache.stroke != null ||
                brushCache.style != null ||
                brushCache.shadow != shadow ||
                brushCache.fused
            ) {
                buildGlassShadowBrush(shape, r0, r1, r2, r3, shadow, alpha, r, dx, dy).also { built ->
                    brushCache.width = size.width
                    brushCache.height = size.height
                    brushCache.density = density
                    brushCache.layoutDirection = layoutDirection
                    brushCache.r0 = r0
                    brushCache.r1 = r1
                    brushCache.r2 = r2
                    brushCache.r3 = r3
                    brushCache.smoothing = smoothingClamped
                    brushCache.alpha = alpha
                    brushCache.surface = Color.Unspecified
                    brushCache.stroke = null
                    brushCache.style = null
                    brushCache.shadow = shadow
                    brushCache.fused = false
                    brushCache.brush = built
                }
            } else {
                cached
            }
        }
    } else {
        buildGlassShadowBrush(
            shape,
            shape.topStart.toPx(size, this),
            shape.topEnd.toPx(size, this),
            shape.bottomEnd.toPx(size, this),
            shape.bottomStart.toPx(size, this),
            shadow, alpha, r, dx, dy,
        )
    }
    // The rect is shifted by the offset and padded by r on each side: a 100×50 box with r 8, dx 0
    // and dy 4 draws from (-8, -4) at 116×66. No blend mode is given, so the default source-over
    // applies.
    drawRect(
        brush = brush,
        topLeft = Offset(dx - r, dy - r),
        size = Size(size.width + r * 2f, size.height + r * 2f),
    )
}

/**
 * The silhouette uniforms use the unpadded size, while the offset and blur radius go to the shader
 * separately.
 */
private fun DrawScope.buildGlassShadowBrush(
    shape: GlassShape,
    r0: Float,
    r1: Float,
    r2: Float,
    r3: Float,
    shadow: GlassShadow,
    alpha: Float,
    r: Float,
    dx: Float,
    dy: Float,
): ShaderBrush {
    val shader = sharedShaderCache.obtainRuntimeShader(
        key = "MiuixGlassShadow",
        source = GLASS_SHADOW_SHADER,
    )
    shader.setSilhouetteRadiiUniforms(layoutDirection, size, r0, r1, r2, r3, shape.smoothing)
    // The offset goes into the shader as well as shifting the rect in the caller, so the shader
    // can place the shadow relative to the silhouette.
    shader.setFloatUniform("in_shadowOffset", dx, dy)
    shader.setFloatUniform("in_shadowShape", r, shadow.dispersion)
    val shadowColor = shadow.color
    shader.setFloatUniform(
        "in_shadowColor",
        shadowColor.red,
        shadowColor.green,
        shadowColor.blue,
        shadowColor.alpha * alpha,
    )
    return shader.asBrush()
}

/**
 * Writes a silhouette-space shader's shared shape uniforms (`in_size` / `in_radii` /
 * `in_smoothing`) for [shape] at [size] — the four corner radii resolved in pixels, clamped to
 * the half-extents, with the start/end corners swapped in RTL. Sizes and radii are divided by
 * [scale].
 */
public fun RuntimeShader.setSilhouetteUniforms(
    shape: GlassShape,
    layoutDirection: LayoutDirection,
    size: Size,
    density: Density,
    scale: Float = 1f,
) {
    // Forwards to the CornerBasedShape overload, using the shape's own smoothing.
    setSilhouetteUniforms(
        shape = shape as CornerBasedShape,
        layoutDirection = layoutDirection,
        size = size,
        density = density,
        smoothing = shape.smoothing,
        scale = scale,
    )
}

/**
 * Resolves the corner sizes with the given density rather than a DrawScope, so it can run outside
 * drawing.
 */
public fun RuntimeShader.setSilhouetteUniforms(
    shape: CornerBasedShape,
    layoutDirection: LayoutDirection,
    size: Size,
    density: Density,
    smoothing: Float,
    scale: Float = 1f,
) {
    setSilhouetteRadiiUniforms(
        layoutDirection = layoutDirection,
        size = size,
        topStartPx = shape.topStart.toPx(size, density),
        topEndPx = shape.topEnd.toPx(size, density),
        bottomEndPx = shape.bottomEnd.toPx(size, density),
        bottomStartPx = shape.bottomStart.toPx(size, density),
        smoothing = smoothing,
        scale = scale,
    )
}

/**
 * Lowest-level writer, called by every builder in this file; all other silhouette overloads end
 * here.
 */
public fun RuntimeShader.setSilhouetteRadiiUniforms(
    layoutDirection: LayoutDirection,
    size: Size,
    topStartPx: Float,
    topEndPx: Float,
    bottomEndPx: Float,
    bottomStartPx: Float,
    smoothing: Float,
    scale: Float = 1f,
) {
    val w = size.width
    val h = size.height
    // No radius may exceed half the smaller side: on a 100×40 box a 30px radius becomes 20, and a
    // negative one becomes 0.
    val maxRadius = min(w, h) * 0.5f
    // LTR corner order [topStart, topEnd, bottomEnd, bottomStart]; in RTL the start/end radii
    // swap, so physical-left gets the end radius.
    val ltr = layoutDirection == LayoutDirection.Ltr
    // Dividing by scale lets the shader run on a scaled-down buffer; with scale 2 a 100×40 box
    // uploads as 50×20.
    setFloatUniform(
        "in_size",
        w / scale,
        h / scale,
    )
    // In RTL, a topStart of 12 and topEnd of 0 upload as 0 for the first radius and 12 for the
    // second, so the rounded corner moves to the physical right.
    setFloatUniform(
        "in_radii",
        (if (ltr) topStartPx else topEndPx).coerceIn(0f, maxRadius) / scale,
        (if (ltr) topEndPx else topStartPx).coerceIn(0f, maxRadius) / scale,
        (if (ltr) bottomEndPx else bottomStartPx).coerceIn(0f, maxRadius) / scale,
        (if (ltr) bottomStartPx else bottomEndPx).coerceIn(0f, maxRadius) / scale,
    )
    // Smoothing is clamped here, matching the clamped value the draw functions store as their
    // cache key.
    setFloatUniform("in_smoothing", smoothing.coerceIn(0f, 1f))
}
