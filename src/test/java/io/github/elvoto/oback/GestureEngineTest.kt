/*
 * Feeds made-up touches to the hooked navigation bar and checks which action the gesture engine
 * picks and which keys reach the input system. start sets SDK_INT and boots SystemUI through
 * SystemUiHost, keeping the framework and bar that every helper uses. deliver sends one event
 * through the hooked NavigationBarFrame.dispatchTouchEvent; press wraps a down and up pair and
 * then moves the main looper's clock on. Results are read from log lines containing "action=" and
 * from key downs recorded by the RecordingInputManagerGlobal shadow, while publish changes
 * settings between gestures.
 */
package io.github.elvoto.oback

import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import com.android.systemui.navigationbar.views.NavigationBar
import com.android.systemui.navigationbar.views.NavigationBarFrame
import com.android.systemui.navigationbar.views.NavigationBarView
import com.oplus.systemui.navigationbar.gesture.sidegesture.OplusNavigationHandle
import com.oplus.systemui.navigationbar.gesture.sidegesture.SideGestureDetector
import io.github.elvoto.oback.SystemUiHost.publish
import io.github.elvoto.oback.SystemUiHost.touch
import io.github.libxposed.api.XposedFramework
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingInputManagerGlobal::class])
class GestureEngineTest {
    private lateinit var framework: XposedFramework
    private lateinit var navBar: NavigationBar
    private val frameDispatch = NavigationBarFrame::class.java.getDeclaredMethod("dispatchTouchEvent", MotionEvent::class.java)
    private val handleTouch = OplusNavigationHandle::class.java.getDeclaredMethod("handleValidTouchEvent", MotionEvent::class.java)

    /**
     * SDK_INT is a static field that outlives the test, so a test passing another value must put
     * 35 back itself, as the SDK 37 test does in finally.
     */
    private fun start(sdk: Int = 35) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        val (fx, _, bar) = SystemUiHost.startSystemUi()
        framework = fx
        navBar = bar
    }

    /**
     * Moving the main looper's clock runs the delayed callbacks that are due, such as the wait for
     * a second tap or the long-press timer.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Input reaching the navigation bar window, as the hooked SystemUI receives it. */
    private fun deliver(action: Int, x: Float, down: Long, time: Long = SystemClock.uptimeMillis()) =
        XposedFramework.invoke(frameDispatch, navBar.frame, touch(navBar, action, x, down, time))

    /** A touch held [holdMs] at [x]; the clock moves on 200 ms afterwards so the next one is new. */
    private fun press(holdMs: Long, x: Float = 160f, between: (Long) -> Unit = {}) {
        val down = SystemClock.uptimeMillis()
        deliver(ACTION_DOWN, x, down, down)
        between(down)
        // The hold sets the kind: the tests use 50 ms for a tap, 300 ms for a press and 700 ms for
        // a long press.
        deliver(ACTION_UP, x, down, down + holdMs)
        // The 200 ms gap keeps the next down from counting as a second tap of this one.
        advance(200)
    }

    /**
     * Only action lines count, so the load line and other log output are left out.
     */
    private fun actions() = framework.logLines.filter { it.contains("action=") }

    @Test
    fun quickTapRunsTapActionAfterDoubleTapWait() {
        start()
        val down = SystemClock.uptimeMillis()
        deliver(ACTION_DOWN, 160f, down, down)
        deliver(ACTION_UP, 160f, down, down + 50)
        // Worked timing: the up comes at 50 ms, 200 ms later nothing has run, and after another
        // 100 ms BACK kind 0 fires, so a single tap waits out the double-tap window first.
        advance(200)
        assertEquals(emptyList<String>(), actions())
        advance(100)
        assertEquals(listOf("OBack: action=BACK kind=0"), actions())
        assertEquals(listOf(KeyEvent.KEYCODE_BACK), RecordingInputManagerGlobal.keyDowns())
    }

    @Test
    fun twoTapsPressAndHoldAreClassified() {
        start()
        // Press is set to 3 and long press to 1, which the log names RECENTS kind 2 and BACK kind
        // 3; the double tap keeps its HOME default.
        publish("mback_action_press" to 3, "mback_action_long_press" to 1)
        val first = SystemClock.uptimeMillis()
        deliver(ACTION_DOWN, 160f, first, first)
        deliver(ACTION_UP, 160f, first, first + 40)
        // The second down comes 120 ms after the first, inside the wait, so the two taps make one
        // double tap, logged as HOME kind 1.
        deliver(ACTION_DOWN, 160f, first + 120, first + 120)
        deliver(ACTION_UP, 160f, first + 120, first + 160)
        advance(400)
        press(300)
        var longPresses = 0
        // The long press fires while the finger is still down: after 600 ms of the 700 ms hold
        // exactly one kind=3 line is already there.
        press(700) { advance(600); longPresses = actions().count { it.endsWith("kind=3") } }
        assertEquals(1, longPresses)
        assertEquals(listOf("OBack: action=HOME kind=1", "OBack: action=RECENTS kind=2", "OBack: action=BACK kind=3"), actions())
        assertEquals(listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_BACK), RecordingInputManagerGlobal.keyDowns())
    }

    @Test
    fun actionSetToNoneDoesNothing() {
        start()
        publish("mback_action_tap" to 0, "mback_action_double_tap" to 0)
        press(50)
        // With both tap kinds set to 0 (none), nothing is logged and no key is injected even after
        // the whole wait.
        advance(300)
        assertEquals(emptyList<String>(), actions())
        assertEquals(emptyList<Int>(), RecordingInputManagerGlobal.keyDowns())
    }

    @Test
    fun swipeOrSecondFingerCancels() {
        start()
        // The first press moves 80 px sideways; the second moves nowhere but a second finger
        // lands, and both gestures are dropped.
        press(100) { down -> deliver(ACTION_MOVE, 240f, down, down + 50) }
        press(100) { down -> deliver(ACTION_MOVE, 160f, down, down + 50).also { _ ->
            XposedFramework.invoke(frameDispatch, navBar.frame,
                MotionEvent.obtain(down, down + 60, ACTION_POINTER_DOWN, 170f, 10f, 0))
        } }
        advance(400)
        assertEquals(emptyList<String>(), actions())
    }

    @Test
    fun gatingStartsNothingOutsideBandEdgeOpenShadeOrHiddenBar() {
        start()
        // Each of these four presses hits one gate: x 60 outside the band, x 10 with 100 dp band
        // padding, an expanded panel, and a hidden window.
        press(50, x = 60f)
        publish("mback_band_padding_dp" to 100)
        press(50, x = 10f)
        navBar.view.mPanelExpansionInteractor.isPanelExpanded = true
        press(50)
        navBar.view.mPanelExpansionInteractor.isPanelExpanded = false
        val setWindowVisible = NavigationBarView::class.java.getDeclaredMethod("setWindowVisible", Boolean::class.java)
        XposedFramework.invoke(setWindowVisible, navBar.view, false)
        press(50)
        advance(300)
        assertEquals(emptyList<String>(), actions())
        // The window is still hidden here, so turning off mback_anti_misfire alone lets the same
        // press run BACK.
        publish("mback_anti_misfire" to false)
        press(50)
        advance(300)
        assertEquals(listOf("OBack: action=BACK kind=0"), actions())
    }

    @Test
    fun sameTouchThroughFrameAndHandleRunsOneAction() {
        start()
        // An interval of 0 drops the double-tap wait; the same events reach both the handle hook
        // and the frame hook, yet only one BACK is logged.
        publish("mback_double_tap_interval_ms" to 0)
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(ACTION_DOWN to down, ACTION_UP to down + 60)) {
            val event = touch(navBar, action, 160f, down, time)
            framework.call(handleTouch, navBar.handle, event)
            XposedFramework.invoke(frameDispatch, navBar.frame, event)
        }
        advance(300)
        assertEquals(listOf("OBack: action=BACK kind=0"), actions())
    }

    @Test
    fun onSdk37MarkedBackAndMonitorDropsConsumedInjection() {
        try {
            // On SDK 37 the touches go through SideGestureDetector.onMotionEventImpl instead of
            // the frame.
            start(sdk = 37)
            publish("mback_action_long_press" to 1)
            val detect = SideGestureDetector::class.java.getDeclaredMethod("onMotionEventImpl", MotionEvent::class.java)
            val down = SystemClock.uptimeMillis()
            val monitor = { action: Int, time: Long ->
                XposedFramework.invoke(detect, navBar.sideGestureDetector, touch(navBar, action, 160f, down, time))
            }
            monitor(ACTION_DOWN, down)
            // A 600 ms hold fires the long press, which is set to back.
            advance(600)
            monitor(ACTION_MOVE, down + 610)
            monitor(ACTION_UP, down + 620)
            assertEquals(listOf("OBack: action=BACK kind=3"), actions())
            val injected = RecordingInputManagerGlobal.injected
            // A down and an up are injected, and the back key carries the 0x02000000 bit that the
            // system-server hook in ModuleTest checks.
            assertEquals(listOf(ACTION_DOWN, ACTION_UP), injected.filterIsInstance<MotionEvent>().map { it.actionMasked })
            val back = injected.filterIsInstance<KeyEvent>().first()
            assertNotEquals(0, back.flags and 0x02000000)
        } finally {
            // Restored in finally so a failing assert cannot leave SDK 37 behind for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun downShowsRippleAroundHandleAndUpHidesIt() {
        start()
        val down = SystemClock.uptimeMillis()
        deliver(ACTION_DOWN, 160f, down, down)
        // The ripple view is stored on the handle under R.id.oback_ripple_surface and is added to
        // the frame, not to the handle.
        val surface = navBar.handle.getTag(R.id.oback_ripple_surface) as View
        assertSame(navBar.frame, surface.parent)
        assertEquals(View.VISIBLE, surface.visibility)
        advance(20)
        // Once laid out, 20 ms later, the ripple is 16 px wider than the handle.
        assertEquals(navBar.handle.width + 16, surface.width)
        deliver(ACTION_UP, 160f, down, down + 50)
        advance(300)
        assertEquals(View.INVISIBLE, surface.visibility)
    }
}
