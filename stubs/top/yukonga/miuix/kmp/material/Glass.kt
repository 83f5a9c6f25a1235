// Stand-in for the miuix UI library's glass material types (top.yukonga.miuix.kmp.material), which
// no registry here serves: the shape, style, shadow and edge-stroke values that GlassOverlays.kt and
// EdgeStrokeDrawing.kt read, and the brush cache they stamp and compare.
package top.yukonga.miuix.kmp.material

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** Rounded corners with a smoothing factor (0..1) that the glass shaders soften the outline by. */
class GlassShape(
    topStart: CornerSize,
    topEnd: CornerSize,
    bottomEnd: CornerSize,
    bottomStart: CornerSize,
    val smoothing: Float = 0f,
) : CornerBasedShape(topStart, topEnd, bottomEnd, bottomStart) {
    override fun copy(topStart: CornerSize, topEnd: CornerSize, bottomEnd: CornerSize, bottomStart: CornerSize) =
        GlassShape(topStart, topEnd, bottomEnd, bottomStart, smoothing)

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection,
    ): Outline {
        val ltr = layoutDirection == LayoutDirection.Ltr
        return Outline.Rounded(
            RoundRect(
                rect = size.toRect(),
                topLeft = CornerRadius(if (ltr) topStart else topEnd),
                topRight = CornerRadius(if (ltr) topEnd else topStart),
                bottomRight = CornerRadius(if (ltr) bottomEnd else bottomStart),
                bottomLeft = CornerRadius(if (ltr) bottomStart else bottomEnd),
            ),
        )
    }
}

data class GlassBackground(val unShade: Float)

data class GlassEdge(val width: Float, val pow: Float)

/** A light direction (x, y, z), the lit angle range in half turns, and the lit / opposite intensities. */
data class GlassLight(
    val directionX: Float,
    val directionY: Float,
    val directionZ: Float,
    val angleRange: Float,
    val intensity: Float,
    val oppositeIntensity: Float,
)

data class GlassStyle(val background: GlassBackground, val edge: GlassEdge, val light: GlassLight)

data class GlassShadow(
    val radius: Float,
    val offsetX: Float,
    val offsetY: Float,
    val dispersion: Float,
    val color: Color,
)

object GlassDefaults {
    /** The density that the style and shadow sizes are given at. */
    const val sourceDensity = 2f
}

enum class EdgePeak { Axial, Vertical, Dual }

/** A point light at (x, y, z) in unit view space. */
data class EdgeLightSource(val x: Float, val y: Float, val z: Float, val color: Color, val intensity: Float)

data class EdgeStroke(
    val width: Dp,
    val bevel: Dp,
    val color: Color,
    val blendMode: BlendMode,
    val peak: EdgePeak,
    val primary: EdgeLightSource,
    val secondary: EdgeLightSource,
)

/** The last brush a drawer built, with every input it was built from. */
class ShaderBrushCache {
    var width = 0f
    var height = 0f
    var density = 0f
    var layoutDirection: LayoutDirection? = null
    var r0 = 0f
    var r1 = 0f
    var r2 = 0f
    var r3 = 0f
    var smoothing = 0f
    var alpha = 0f
    var surface = Color.Unspecified
    var stroke: EdgeStroke? = null
    var style: GlassStyle? = null
    var shadow: GlassShadow? = null
    var fused = false
    var brush: ShaderBrush? = null
}
