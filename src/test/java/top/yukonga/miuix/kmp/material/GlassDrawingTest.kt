/*
 * Renders the glass drawing functions onto a 100 by 60 bitmap with real Skia and checks two
 * things: the pixels read back, and the uniforms left on the shared runtime shaders. The first
 * test runs each glass pass, reads the shader the pass used from sharedShaderCache by key, and
 * checks its uniforms against the inputs. The second test draws through one ShaderBrushCache and
 * checks when the cached brush object is kept and when it is replaced.
 */
package top.yukonga.miuix.kmp.material

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import top.yukonga.miuix.kmp.material.internal.GLASS_RIM_SHADER
import top.yukonga.miuix.kmp.material.internal.drawEdgeStrokeShape
import top.yukonga.miuix.kmp.material.internal.glassEdgeShader
import top.yukonga.miuix.kmp.material.internal.sharedShaderCache

/**
 * NATIVE graphics mode makes Robolectric draw with real Skia, so the pixel reads reflect what the
 * shaders produced.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassDrawingTest {
    /**
     * The corners are 10, 20, 30 and 80 px. The 80 px corner is more than half the 60 px height,
     * and in_radii shows it clamped to 30.
     */
    private val shape = GlassShape(CornerSize(10f), CornerSize(20f), CornerSize(30f), CornerSize(80f), smoothing = 0.5f)
    private val style = GlassStyle(GlassBackground(0.5f), GlassEdge(4f, 1.5f), GlassLight(0f, -1f, 0.5f, 0.5f, 1f, 0.3f))
    private val light = EdgeLightSource(0.5f, 0f, 0.2f, Color.White, 1f)
    /**
     * With Density(2f), the 3 dp and 1 dp stroke widths become 6 px and 2 px.
     */
    private val stroke = EdgeStroke(3.dp, 1.dp, Color.White, BlendMode.Plus, EdgePeak.Axial, light, light.copy(y = 1f))

    /** Draws on a bitmap canvas that lets Skia's CPU backend run the runtime shaders. */
    private fun draw(block: DrawScope.() -> Unit) = ImageBitmap(100, 60).also { bitmap ->
        val canvas = android.graphics.Canvas(bitmap.asAndroidBitmap()).apply { setHwFeaturesInSwModeEnabled(true) }
        // The draw size equals the bitmap size, so one draw unit is one pixel and the pixel
        // indexes below are bitmap coordinates.
        CanvasDrawScope().draw(Density(2f), LayoutDirection.Ltr, Canvas(canvas), Size(100f, 60f), block)
    }.toPixelMap()

    /**
     * Read only after a draw that used this key, so the shader's uniforms hold the values that
     * draw last set.
     */
    private fun shared(key: String) = sharedShaderCache.obtainRuntimeShader(key, "")

    @Test
    fun glassPassesDrawTheirShadersWithTheUniformsTheirInputsGive() {
        val rim = draw { drawRect(Color.Black); drawGlassRim(shape, style, Color.White, 1f) }
        // in_size is the 100 by 60 draw size, and in_radii holds the corners with the last one
        // clamped from 80 to 30.
        assertArrayEquals(floatArrayOf(100f, 60f), shared("MiuixGlassRim").uniforms["in_size"], 0f)
        assertArrayEquals(floatArrayOf(10f, 20f, 30f, 30f), shared("MiuixGlassRim").uniforms["in_radii"], 0f)
        assertArrayEquals(floatArrayOf(4f, 1.5f, 1f, 0f), shared("MiuixGlassRim").uniforms["in_rimEdge"], 0f)
        // On the black fill, the rim lights row 1, next to the top edge, more than the centre row
        // 30.
        assertTrue(rim[50, 1].red > rim[50, 30].red)

        draw { drawGlassEdge(shape, stroke, style, Color.White, 0.8f) }
        val edge = shared(glassEdgeShader(EdgePeak.Axial).key).uniforms
        assertArrayEquals(floatArrayOf(6.5f, 2.5f), edge["in_strokeBand"], 0f)
        assertArrayEquals(floatArrayOf(0f, -1f), edge["axis1"], 0f)

        // The mask keeps the red fill only inside the shape: the top-left pixel, cut off by the 10
        // px corner, ends fully transparent, while the centre stays opaque.
        val mask = draw { drawRect(Color.Red); drawGlassMask(shape) }
        assertEquals(0f, mask[0, 0].alpha)
        assertEquals(1f, mask[50, 30].alpha)

        val shadow = draw { drawGlassShadow(shape, GlassShadow(4f, 0f, 10f, 0.5f, Color.Black), 0.5f) }
        // The shadow reaches the bottom row 59 and leaves the top row 0 clear, so it falls below
        // the shape.
        assertTrue(shadow[50, 59].alpha > 0f)
        assertEquals(0f, shadow[50, 0].alpha)

        val edgeStroke = draw { drawEdgeStrokeShape(shape, 0.5f, stroke, 1f) }
        // The edge stroke is stronger at row 1, on the outline, than in the centre.
        assertTrue(edgeStroke[50, 1].alpha > edgeStroke[50, 30].alpha)

        val rtl = RuntimeShader(GLASS_RIM_SHADER)
        rtl.setSilhouetteUniforms(shape, LayoutDirection.Rtl, Size(100f, 60f), Density(2f))
        // Right-to-left swaps the start and end corners: the top 10 and 20 become 20 and 10, and
        // the bottom stays 30, 30 because both bottom radii were clamped to 30.
        assertArrayEquals(floatArrayOf(20f, 10f, 30f, 30f), rtl.uniforms["in_radii"], 0f)
    }

    @Test
    fun cachedBrushIsReusedOnlyWhileEveryInputIsUnchanged() {
        val cache = ShaderBrushCache()
        val first = draw { drawGlassRim(shape, style, Color.White, 1f, cache) }
        val rim = cache.brush
        // A draw without the cache, at another alpha, in between must leave the cached brush
        // alone.
        draw { drawGlassRim(shape, style, Color.White, 0.2f) }
        // Redrawing with the same inputs gives the same pixels and reuses the same brush object.
        assertArrayEquals(first.buffer, draw { drawGlassRim(shape, style, Color.White, 1f, cache) }.buffer)
        assertSame(rim, cache.brush)

        // Changing only the edge width, from 4 to 6, is enough to make a new brush.
        draw { drawGlassRim(shape, style.copy(edge = GlassEdge(6f, 1.5f)), Color.White, 1f, cache) }
        assertNotSame(rim, cache.brush)

        // The mask and the rim take turns in one cache: each switch replaces the brush, and coming
        // back to the mask does not restore the first rim brush.
        draw { drawGlassMask(shape, cache) }
        val mask = cache.brush
        draw { drawGlassRim(shape, style, Color.White, 1f, cache) }
        assertNotSame(mask, cache.brush)
        draw { drawGlassMask(shape, cache) }
        assertNotSame(rim, cache.brush)

        val kept = cache.brush
        val blank = draw {}
        // A 0.999 background and an alpha of 0 both draw nothing and leave the cached brush
        // untouched.
        assertArrayEquals(blank.buffer, draw { drawGlassRim(shape, style.copy(background = GlassBackground(0.999f)), Color.White, 1f, cache) }.buffer)
        assertArrayEquals(blank.buffer, draw { drawGlassRim(shape, style, Color.White, 0f, cache) }.buffer)
        assertSame(kept, cache.brush)
    }
}
