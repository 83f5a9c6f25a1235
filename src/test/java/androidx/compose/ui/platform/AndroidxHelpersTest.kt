/*
 * Checks helpers in androidx.compose.ui.platform against Android's own results under Robolectric,
 * all in one test method. The window matrix that Api21Impl.calculateMatrixToWindow builds for a
 * scrolled, scaled and rotated child must map a point to the same place as
 * View.transformMatrixToGlobal. A scroll-changed dispatch must reach a listener exactly once.
 * NavigationEventDispatcherOwnerFactory must hand back the dispatcher it was given.
 */
package androidx.compose.ui.platform

import android.app.Activity
import android.widget.FrameLayout
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwnerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidxHelpersTest {
    @Test
    fun matrixToWindowMatchesTheFrameworkAndScrollChangesAreDispatched() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        val child = FrameLayout(activity)
        parent.addView(child, FrameLayout.LayoutParams(100, 80).apply { leftMargin = 20; topMargin = 30 })
        activity.setContentView(parent)
        // Scroll, scale and rotation together make every part of the matrix matter, so a wrong
        // multiply order or a dropped translate shows up as a moved point.
        parent.scrollTo(5, 7)
        child.scaleX = 2f
        child.rotation = 30f
        parent.measure(0, 0)
        parent.layout(0, 0, 300, 300)

        val matrix = FloatArray(16)
        Api21Impl.calculateMatrixToWindow(child, matrix, FloatArray(16), IntArray(2))
        val expected = android.graphics.Matrix().also { child.transformMatrixToGlobal(it) }
        val point = floatArrayOf(10f, 20f).also { expected.mapPoints(it) }
        val mapped = Matrix(matrix).map(Offset(10f, 20f))
        // A tolerance of 1e-3 absorbs float rounding between the Compose Matrix path and
        // android.graphics.Matrix.
        assertEquals(point[0], mapped.x, 1e-3f)
        assertEquals(point[1], mapped.y, 1e-3f)

        var scrolled = 0
        parent.viewTreeObserver.addOnScrollChangedListener { scrolled++ }
        Api21Impl.dispatchOnScrollChanged(parent.viewTreeObserver)
        assertEquals(1, scrolled)

        val dispatcher = NavigationEventDispatcher()
        assertSame(dispatcher, NavigationEventDispatcherOwnerFactory.create(dispatcher).navigationEventDispatcher)
    }
}
