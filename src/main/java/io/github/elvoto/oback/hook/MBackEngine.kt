/*
 * Turns touch streams on the navigation handle into tap, double-tap, press and long-press actions.
 * Three entry points (frame, monitor, handle) feed events into process, which dispatches to
 * onDown, onMove and onUp. A DOWN starts a gesture only after duplicate, enabled, visibility, band
 * and safety checks; later events are dropped unless MBackClaims already owns that downTime.
 * Per-stream Gesture state lives in gestures, while long-press and delayed single-tap runnables
 * are posted to a main-looper handler. On UP, the duration is compared with the press threshold
 * and the system long-press timeout, and perform then reads the configured action, marks the
 * stream consumed, vibrates and navigates. Apart from the volatile navWindowVisible, the shared
 * state is unsynchronized.
 */
package io.github.elvoto.oback.hook

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObSettingsClient
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Core state machine for the M-back gesture.
 *
 * Touch events arrive from several delivery paths (window, monitor, handle).
 * Each stream is keyed by its downTime and claimed through [MBackClaims], so
 * only claimed streams keep being processed.
 */
object MBackEngine {

    /**
     * These kinds choose which config key perform reads and which haptic vibrate uses; in both
     * places, any unknown kind falls to the long-press branch or the default branch.
     */
    private const val KIND_TAP = 0
    private const val KIND_DOUBLE_TAP = 1
    private const val KIND_PRESS = 2
    private const val KIND_LONG_PRESS = 3

    /**
     * DOWNs whose downTimes differ by at most 80 ms count as one physical touch arriving through
     * several paths, e.g. a window DOWN at 1000 and a monitor DOWN at 1080 start only one gesture.
     */
    private const val DUPLICATE_DOWN_WINDOW_MS = 80L

    enum class Source { WINDOW, MONITOR, HANDLE }

    /**
     * downX and downY are raw screen coordinates used as the swipe origin; a cancelled gesture
     * stays in the map, so its UP still removes it and releases the claim.
     */
    private class Gesture(
        val downTime: Long,
        val handle: View,
        val source: Source,
        val downX: Float,
        val downY: Float,
        var cancelled: Boolean = false,
        var longPressed: Boolean = false,
        var longPressRunnable: Runnable? = null,
    )

    /**
     * Bound to the main looper, so the long-press and pending-tap runnables always run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gestures = HashMap<Long, Gesture>()

    /**
     * Kept after the gesture is removed, so a late duplicate DOWN from another path within 80 ms
     * is still rejected after the UP; 0 means no gesture yet.
     */
    private var lastGestureDownTime: Long = 0L

    /**
     * The single tap posted while waiting for a possible second tap; pendingTapTime is the
     * eventTime of that first tap's UP.
     */
    private var pendingTap: Runnable? = null
    private var pendingTapTime: Long = 0L

    /**
     * Read by passesSafety only when anti-misfire is on.
     */
    @Volatile
    var navWindowVisible: Boolean = true

    /**
     * Handles a touch delivered at frame level. A DOWN may start a gesture;
     * later events are only processed for streams already claimed.
     *
     * @return true if M-back owns this stream
     */
    fun onFrameTouch(root: View?, event: MotionEvent): Boolean {
        // Without a handle, the frame path neither processes nor claims anything.
        val handle = MBackViews.findHandle(root)
        if (handle == null) {
            ObLog.v("frame: handle not found in ${root?.javaClass?.simpleName ?: "null"}")
            return false
        }
        val downTime = event.downTime

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // onDown claims SOURCE_WINDOW only when it starts a gesture, so the owns check below
            // is true either when that happened or when another path had already claimed this
            // downTime.
            process(handle, event, Source.WINDOW)
            // Report whether the stream is now claimed
            val owned = MBackClaims.owns(downTime)
            if (owned) ObLog.v("frame claimed stream downTime=$downTime")
            return owned
        }

        // Non-DOWN: only handle if a previous event was claimed by us
        if (!MBackClaims.owns(downTime)) return false
        // Returning true reports that M-back owns this stream.
        process(handle, event, Source.WINDOW)
        return true
    }

    fun onMonitorTouch(handle: View, event: MotionEvent) {
        val downTime = event.downTime
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (!enabled()) return
            // Claim the stream for the monitor whenever M-back is enabled
            process(handle, event, Source.MONITOR)
            // The claim is made even when onDown rejected the gesture, so later monitor events
            // still reach process but find no Gesture and do nothing, while owns(downTime) also
            // becomes true for the frame and handle paths.
            MBackClaims.claim(downTime, MBackClaims.SOURCE_MONITOR)
            return
        }
        if (!MBackClaims.owns(downTime)) return
        process(handle, event, Source.MONITOR)
    }

    fun onHandleTouch(handle: View, event: MotionEvent): Boolean {
        val downTime = event.downTime
        // Stores the view on every event, including streams that are not claimed.
        MBackViews.rememberHandle(handle)

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Another path already claimed this stream, so the enabled and band checks are
            // skipped; onDown still drops the DOWN if a gesture exists within the duplicate
            // window.
            if (MBackClaims.owns(downTime)) {
                process(handle, event, Source.HANDLE)
                return true
            }
            if (!enabled()) return false
            if (!inBand(handle, event)) return false
            process(handle, event, Source.HANDLE)
            // As with the monitor, this claim stands even if onDown's visibility or safety check
            // failed, so the handle keeps returning true for the whole stream.
            MBackClaims.claim(downTime, MBackClaims.SOURCE_HANDLE)
            return true
        }

        if (!MBackClaims.owns(downTime)) return false
        process(handle, event, Source.HANDLE)
        return true
    }

    fun onNavWindowVisibilityChanged(visible: Boolean) {
        navWindowVisible = visible
        // Only hiding resets; becoming visible just updates the flag.
        if (!visible) {
            reset()
            ObLog.v("nav window hidden, gestures reset")
        }
    }

    fun reset() {
        for (g in gestures.values) {
            g.longPressRunnable?.let { handler.removeCallbacks(it) }
            MBackRipple.hide(g.handle)
        }
        gestures.clear()
        // The pending tap is removed too, since otherwise it would still fire perform after the
        // reset.
        pendingTap?.let { handler.removeCallbacks(it) }
        pendingTap = null
        MBackClaims.clear()
    }

    /**
     * ACTION_POINTER_UP and other actions fall through unhandled.
     */
    private fun process(handle: View, event: MotionEvent, source: Source) {
        val downTime = event.downTime
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(handle, event, downTime, source)
            MotionEvent.ACTION_MOVE -> onMove(handle, event, downTime)
            MotionEvent.ACTION_UP -> onUp(handle, event, source, downTime)
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger landed — treat as multi-touch, not M-back
                gestures[downTime]?.let { g ->
                    if (!g.cancelled) {
                        // Cancelling only flags the gesture; it stays in gestures until UP or
                        // CANCEL removes it.
                        g.cancelled = true
                        cancelLongPress(g)
                        MBackRipple.hide(g.handle)
                        ObLog.v("gesture cancelled by multi-touch")
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                val g = gestures.remove(downTime)
                if (g != null) {
                    cancelLongPress(g)
                    MBackRipple.hide(g.handle)
                    ObLog.v("gesture cancelled by system")
                }
                // Released even when no Gesture exists, e.g. a monitor claim whose DOWN failed the
                // checks.
                MBackClaims.release(downTime)
            }
        }
    }

    private fun onDown(handle: View, event: MotionEvent, downTime: Long, source: Source) {
        // Three duplicate checks: the same downTime, any live gesture within 80 ms, and the last
        // started gesture within 80 ms.
        if (gestures.containsKey(downTime)) return
        if (gestures.values.any { abs(it.downTime - downTime) <= DUPLICATE_DOWN_WINDOW_MS }) return
        val last = lastGestureDownTime
        if (last != 0L && abs(last - downTime) <= DUPLICATE_DOWN_WINDOW_MS) return

        // Start gesture only when safety checks pass
        if (!enabled()) return
        // The claim is made only after every check passes, so a rejected DOWN leaves MBackClaims
        // untouched here.
        if (!MBackViews.isHandleVisible(handle)) return
        if (!inBand(handle, event)) return
        if (!passesSafety(handle, event)) return

        val g = Gesture(downTime, handle, source, event.rawX, event.rawY)
        gestures[downTime] = g
        lastGestureDownTime = downTime
        // Every started gesture claims SOURCE_WINDOW whatever its source, plus its own source
        // claim below.
        MBackClaims.claim(downTime, MBackClaims.SOURCE_WINDOW)
        if (source == Source.HANDLE) {
            MBackClaims.claim(downTime, MBackClaims.SOURCE_HANDLE)
        }
        if (source == Source.MONITOR) {
            MBackClaims.claim(downTime, MBackClaims.SOURCE_MONITOR)
        }
        scheduleLongPress(g)
        if (rippleEnabled()) MBackRipple.show(handle)
        ObLog.v("down source=$source handle=${handle.javaClass.simpleName}")
    }

    private fun onMove(handle: View, event: MotionEvent, downTime: Long) {
        val g = gestures[downTime] ?: return
        if (g.cancelled) return
        val dx = event.rawX - g.downX
        val dy = event.rawY - g.downY
        val swipePx = swipeThresholdPx(handle)
        // Only a sideways move in either direction or an upward move cancels; with density 3 the
        // limit is 60 px, so dy = -61 cancels but dy = +200 does not.
        if (abs(dx) > swipePx || dy < -swipePx) {
            g.cancelled = true
            cancelLongPress(g)
            MBackRipple.hide(handle)
            ObLog.v("gesture cancelled by swipe dx=$dx dy=$dy")
        }
    }

    private fun onUp(handle: View, event: MotionEvent, source: Source, downTime: Long) {
        // An UP with no Gesture returns here and leaves any claim in place until CANCEL, eviction
        // or reset.
        val g = gestures.remove(downTime) ?: return
        cancelLongPress(g)

        ObLog.v(
            "up source=$source duration=${event.eventTime - g.downTime} " +
                "gestureDown=${g.downTime} eventDown=${event.downTime} " +
                "eventTime=${event.eventTime} cancelled=${g.cancelled} long=${g.longPressed}"
        )

        if (!g.cancelled) {
            val duration = event.eventTime - g.downTime
            val pressTimeout = ViewConfiguration.getLongPressTimeout()
            val threshold = pressThresholdMs()
            ObLog.v("classify duration=$duration pressThreshold=$threshold longPressTimeout=$pressTimeout")
            // Example with threshold 300 and timeout 500: a duration of 120 is a tap, 300 to 499
            // is a press, and 500 or more is a long press if the runnable has not fired yet.
            when {
                // longPressed is set asynchronously by a runnable on the main thread.
                // If the event times out but the runnable hasn't fired yet, the
                // duration alone tells us which action to perform.
                g.longPressed -> { /* already handled by runnable */ }
                duration in threshold..(pressTimeout - 1L) ->
                    perform(g.handle, KIND_PRESS, downTime)
                duration < threshold -> handleTap(g, event)
                else -> perform(g.handle, KIND_LONG_PRESS, downTime)
            }
        }

        // Released even for cancelled gestures, so the stream's claim and consumed mark end at UP.
        MBackClaims.release(downTime)
        MBackRipple.hide(g.handle)
    }

    private fun scheduleLongPress(g: Gesture) {
        val delay = ViewConfiguration.getLongPressTimeout()
        val runnable = Runnable {
            // The identity and flag checks make a runnable that was not removed in time do nothing
            // after UP, cancel or a newer gesture with the same downTime.
            if (gestures[g.downTime] === g && !g.cancelled && !g.longPressed) {
                g.longPressed = true
                ObLog.v("long press fired")
                perform(g.handle, KIND_LONG_PRESS, g.downTime)
            }
        }
        g.longPressRunnable = runnable
        // The delay is measured from downTime, not from now: with a timeout of 400, downTime 1000
        // and uptime 1030, it waits 370 ms; if that moment has already passed, it posts with 0.
        val targetTime = g.downTime + delay
        val waitMs = targetTime - SystemClock.uptimeMillis()
        handler.postDelayed(runnable, if (waitMs > 0) waitMs else 0L)
    }

    private fun cancelLongPress(g: Gesture) {
        g.longPressRunnable?.let { handler.removeCallbacks(it) }
        g.longPressRunnable = null
    }

    private fun handleTap(g: Gesture, event: MotionEvent) {
        val now = event.eventTime
        val interval = doubleTapIntervalMs()
        val pending = pendingTap
        // The window runs between the two UPs' eventTimes: with an interval of 250, a first UP at
        // 2000 posts the tap for 2250, and a second UP at 2200 removes it and performs the double
        // tap.
        if (pending != null && now - pendingTapTime <= interval) {
            handler.removeCallbacks(pending)
            pendingTap = null
            ObLog.v("double tap")
            perform(g.handle, KIND_DOUBLE_TAP, g.downTime)
        } else {
            // No double-tap wait when the interval or the double-tap action is off
            if (interval <= 0 || doubleTapAction() == ObConfig.ACTION_NONE) {
                // The tap fires at once, without the interval delay.
                perform(g.handle, KIND_TAP, g.downTime)
                return
            }
            val runnable = Runnable {
                pendingTap = null
                perform(g.handle, KIND_TAP, g.downTime)
            }
            pendingTap = runnable
            pendingTapTime = now
            handler.postDelayed(runnable, interval.toLong())
        }
    }

    private fun perform(handle: View, kind: Int, downTime: Long) {
        val action = when (kind) {
            KIND_TAP -> ObSettingsClient.int(ObConfig.KEY_ACTION_TAP, ObConfig.DEFAULT_ACTION_TAP)
            KIND_DOUBLE_TAP -> ObSettingsClient.int(ObConfig.KEY_ACTION_DOUBLE_TAP, ObConfig.DEFAULT_ACTION_DOUBLE_TAP)
            KIND_PRESS -> ObSettingsClient.int(ObConfig.KEY_ACTION_PRESS, ObConfig.DEFAULT_ACTION_PRESS)
            else -> ObSettingsClient.int(ObConfig.KEY_ACTION_LONG_PRESS, ObConfig.DEFAULT_ACTION_LONG_PRESS)
        }
        // A disabled action returns before markConsumed, so the stream is neither marked consumed
        // nor given haptic feedback.
        if (action == ObConfig.ACTION_NONE) {
            ObLog.i("action disabled by config: kind=$kind")
            return
        }
        // The stream is marked consumed before haptics and navigation run.
        MBackClaims.markConsumed(downTime)
        vibrate(handle, kind)
        ObLog.i("action=${actionName(action)} kind=$kind")
        MBackNavigator.navigate(handle, action)
    }

    /**
     * Used only for the log; any value other than the three actions is logged as NONE.
     */
    private fun actionName(action: Int): String = when (action) {
        ObConfig.ACTION_BACK -> "BACK"
        ObConfig.ACTION_HOME -> "HOME"
        ObConfig.ACTION_RECENTS -> "RECENTS"
        else -> "NONE"
    }

    private fun vibrate(handle: View, kind: Int) {
        if (!vibrateEnabled()) return
        val haptic = when (kind) {
            KIND_DOUBLE_TAP -> HapticFeedbackConstants.CONTEXT_CLICK
            KIND_LONG_PRESS -> HapticFeedbackConstants.LONG_PRESS
            else -> HapticFeedbackConstants.KEYBOARD_TAP
        }
        // A failed haptic is only logged, so navigation still happens.
        try { handle.performHapticFeedback(haptic) } catch (t: Throwable) {
            ObLog.v("haptic failed: $t")
        }
    }

    // ---- Gating ----

    private fun inBand(handle: View, event: MotionEvent): Boolean {
        // Only the horizontal position is checked: a handle at x = 400 with width 200 and 10 dp
        // padding at density 3 (30 px) accepts raw x from 370 to 630 inclusive; any exception
        // rejects.
        return try {
            val loc = IntArray(2)
            handle.getLocationOnScreen(loc)
            val padding = bandPaddingPx(handle)
            val left = loc[0] - padding
            val right = loc[0] + handle.width + padding
            val x = event.rawX
            val inside = x >= left && x <= right
            if (!inside) ObLog.v("out of band x=$x left=$left right=$right")
            inside
        } catch (t: Throwable) {
            ObLog.v("band check failed: $t")
            false
        }
    }

    private fun passesSafety(handle: View, event: MotionEvent): Boolean {
        // With anti-misfire off, the nav-visibility, shade and edge checks are all skipped.
        if (!antiMisfireEnabled()) return true
        if (!navWindowVisible) {
            ObLog.v("ignored: nav window hidden")
            return false
        }
        val navBarView = MBackViews.findNavBarView(handle)
        if (MBackViews.isShadeExpanded(navBarView)) {
            ObLog.v("ignored: shade expanded")
            return false
        }
        val guard = edgeGuardPx(handle)
        val screenWidth = handle.resources.displayMetrics.widthPixels
        val x = event.rawX
        // Both edges are excluded: with density 3 the guard is 72 px, so on a 1080 px wide screen
        // only 72 < x < 1008 passes.
        if (x <= guard || x >= screenWidth - guard) {
            ObLog.v("ignored: edge gesture area x=$x")
            return false
        }
        return true
    }

    // ---- Settings accessors ----

    private fun enabled(): Boolean = ObSettingsClient.bool(ObConfig.KEY_ENABLED, ObConfig.DEFAULT_ENABLED)
    private fun vibrateEnabled(): Boolean = ObSettingsClient.bool(ObConfig.KEY_VIBRATE, ObConfig.DEFAULT_VIBRATE)
    private fun antiMisfireEnabled(): Boolean = ObSettingsClient.bool(ObConfig.KEY_ANTI_MISFIRE, ObConfig.DEFAULT_ANTI_MISFIRE)
    private fun rippleEnabled(): Boolean = ObSettingsClient.bool(ObConfig.KEY_RIPPLE, ObConfig.DEFAULT_RIPPLE)
    private fun doubleTapIntervalMs(): Int = ObSettingsClient.int(ObConfig.KEY_DOUBLE_TAP_INTERVAL, ObConfig.DEFAULT_DOUBLE_TAP_INTERVAL)
    private fun doubleTapAction(): Int = ObSettingsClient.int(ObConfig.KEY_ACTION_DOUBLE_TAP, ObConfig.DEFAULT_ACTION_DOUBLE_TAP)
    private fun pressThresholdMs(): Int = ObSettingsClient.int(ObConfig.KEY_PRESS_THRESHOLD, ObConfig.DEFAULT_PRESS_THRESHOLD)

    // ---- Density helpers ----

    private fun bandPaddingPx(handle: View): Int {
        // The padding is stored in dp and rounded to whole pixels.
        val dp = ObSettingsClient.int(ObConfig.KEY_BAND_PADDING, ObConfig.DEFAULT_BAND_PADDING)
        return (dp * density(handle)).roundToInt()
    }

    private fun swipeThresholdPx(handle: View): Float = SWIPE_DP * density(handle)

    private fun edgeGuardPx(handle: View): Float = EDGE_GUARD_DP * density(handle)

    /**
     * If the resources cannot be read, a density of 3 is used.
     */
    private fun density(handle: View): Float = try {
        handle.resources.displayMetrics.density
    } catch (_: Throwable) { 3f }

    /**
     * Both values are in dp and are scaled by density before use.
     */
    private const val SWIPE_DP = 20f
    private const val EDGE_GUARD_DP = 24f
}
