/*
 * Shows press feedback for the navigation handle by placing a ripple view behind it inside a
 * FrameLayout ancestor. show creates the surface on first use, stores it in the handle's tag under
 * R.id.oback_ripple_surface, sizes and centres it on the handle, then presses it. hide releases
 * the press and schedules the surface to turn invisible. remove detaches it and clears the tag.
 * The tag is the only link between a handle and its surface, so a handle has at most one surface;
 * each public call logs and swallows its own errors.
 */
package io.github.elvoto.oback.hook

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

import io.github.elvoto.oback.R
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObReflect

/**
 * 手柄按压反馈：在手柄所在的 FrameLayout 宿主内叠放一层覆盖手柄的 `RippleDrawable`，
 * 按下时点亮，松开后延迟隐藏。
 */
object MBackRipple {

    /**
     * After release the surface stays visible this long; a show within that time cancels the
     * pending hide.
     */
    private const val HIDE_DELAY_MS = 280L

    fun show(handle: View) {
        try {
            val surface = ensureSurface(handle) ?: return
            surface.update()
            surface.showAnimated()
            ObLog.v(
                "ripple shown host=${surface.hostName()} size=${surface.width}x${surface.height} " +
                    "at (${surface.x.toInt()},${surface.y.toInt()})",
            )
        } catch (e: Throwable) {
            ObLog.v("ripple show failed: $e")
        }
    }

    fun hide(handle: View) {
        try {
            surfaceOf(handle)?.hideAnimated()
        } catch (e: Throwable) {
            ObLog.v("ripple hide failed: $e")
        }
    }

    fun remove(handle: View) {
        try {
            val surface = surfaceOf(handle) ?: return
            // The pending hide is cancelled before the view is detached, and the tag is cleared so
            // the next show builds a fresh surface.
            surface.removeCallbacks(surface.hideRunnable)
            (surface.parent as? ViewGroup)?.removeView(surface)
            handle.setTag(R.id.oback_ripple_surface, null)
        } catch (e: Throwable) {
            ObLog.v("ripple remove failed: $e")
        }
    }

    private fun surfaceOf(handle: View): RippleSurface? =
        handle.getTag(R.id.oback_ripple_surface) as? RippleSurface

    private fun ensureSurface(handle: View): RippleSurface? {
        surfaceOf(handle)?.let { return it }
        val host = findHost(handle) ?: run {
            ObLog.v("ripple skipped: no FrameLayout host for handle")
            return null
        }
        val surface = RippleSurface(handle, host).apply {
            visibility = View.INVISIBLE
        }
        // 插入宿主首位，位于其他子视图之下。
        host.addView(surface, 0, FrameLayout.LayoutParams(1, 1))
        // Stored in the tag so later shows reuse this surface; update replaces the 1x1 layout size
        // on the first show.
        handle.setTag(R.id.oback_ripple_surface, surface)
        return surface
    }

    /** 向上最多 16 层查找宿主：优先 NavigationBarFrame，否则取最近的 FrameLayout。 */
    private fun findHost(view: View): FrameLayout? {
        var cur: ViewParent? = view.parent
        var firstFrameLayout: FrameLayout? = null
        var steps = 0
        // The walk also stops at the first parent that isn't a View, such as the view root, and
        // returns null if no FrameLayout was seen.
        while (cur is View && steps < 16) {
            if (cur is FrameLayout) {
                if (firstFrameLayout == null) firstFrameLayout = cur
                if (cur.javaClass.name.contains("NavigationBarFrame")) return cur
            }
            cur = cur.parent
            steps++
        }
        return firstFrameLayout
    }

    /**
     * ripple 层：尺寸为手柄四周各加 [MBackViews.bandPaddingPx]，中心对齐手柄。
     */
    private class RippleSurface(
        private val source: View,
        private val host: FrameLayout,
    ) : View(source.context) {

        /**
         * One shared instance, so hideAnimated and remove can cancel it with removeCallbacks.
         */
        val hideRunnable = Runnable { visibility = View.INVISIBLE }

        init {
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(64, 255, 255, 255)),
                null,
                // 圆角胶囊形 mask。
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    // Any radius above half the view's height rounds the ends fully, so 1000f
                    // gives a capsule for typical bar sizes.
                    cornerRadius = 1000f
                },
            )
            alpha = 1f
            setWillNotDraw(true)
        }

        /** 显示并以中心为热点进入按压态。 */
        fun showAnimated() {
            removeCallbacks(hideRunnable)
            alpha = 1f
            visibility = View.VISIBLE
            (background as? RippleDrawable)?.setHotspot(width / 2f, height / 2f)
            isPressed = true
        }

        /** 退出按压态，并在 [HIDE_DELAY_MS] 后隐藏。 */
        fun hideAnimated() {
            isPressed = false
            removeCallbacks(hideRunnable)
            postDelayed(hideRunnable, HIDE_DELAY_MS)
        }

        fun hostName(): String = host.javaClass.simpleName

        fun update() {
            // Does nothing once the surface is no longer a child of its host, for example after
            // remove.
            if (parent !== host) return
            val band = MBackViews.bandPaddingPx()
            // 优先使用手柄的 mHeight 字段，缺失时取视图高度。
            val handleH = ObReflect.getIntField(source, "mHeight") ?: source.height
            val handleBottom = ObReflect.getIntField(source, "mHandleBottom") ?: 0
            val handleW = source.width
            // With band 8, a handle 200 wide and mHeight 12, the surface is 216 by 28.
            val w = handleW + 2 * band
            val h = handleH + 2 * band
            val lp = layoutParams as? FrameLayout.LayoutParams ?: return
            if (lp.width != w || lp.height != h) {
                lp.width = w
                lp.height = h
                layoutParams = lp
            }
            // 中心：x 取手柄宽度中心，y 取手柄条中心（视图底边减去 mHandleBottom 与半个手柄高）。
            val loc = IntArray(2)
            val hostLoc = IntArray(2)
            source.getLocationInWindow(loc)
            host.getLocationInWindow(hostLoc)
            // Both locations are window coordinates, so subtracting the host's gives the offset
            // inside the host; with the handle at window x 440, the host at 0 and width 200, cx is
            // 540, and with w 216 the surface x is 432.
            val cx = loc[0] - hostLoc[0] + source.width / 2
            // With the handle top at 2300 in the host, view height 40, mHandleBottom 10 and
            // mHeight 12, centerY is 2300 + 40 - 10 - 6 = 2324, so with h 28 the surface y is
            // 2310.
            val centerY = loc[1] - hostLoc[1] + source.height - handleBottom - handleH / 2
            x = cx - w / 2f
            y = centerY - h / 2f
            invalidate()
        }

    }
}
