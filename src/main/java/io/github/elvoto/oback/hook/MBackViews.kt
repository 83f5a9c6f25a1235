/*
 * Finds the side-gesture handle view and the navigation bar container in a SystemUI view tree, and
 * answers visibility and shade questions about them. findHandle searches depth-first and stores
 * its hit in a volatile cache, which later calls reuse until the view detaches. rememberHandle can
 * also fill that cache. bandPaddingPx takes density from the cached handle, so it uses 3 until a
 * handle is cached.
 */
package io.github.elvoto.oback.hook

import android.view.View
import android.view.ViewGroup
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObReflect
import io.github.elvoto.oback.core.ObSettingsClient

/**
 * SystemUI 视图查找与状态判定。
 *
 * - [findHandle]：在 root 的子树里找 `OplusNavigationHandle`，结果缓存复用。
 * - [findNavBarView] / [isShadeExpanded]：通过 View.getParent() 向上查系统导航栏主容器，
 *   判定通知栏是否展开。
 */
internal object MBackViews {

    const val HANDLE_CLASS = "com.oplus.systemui.navigationbar.gesture.sidegesture.OplusNavigationHandle"
    const val NAV_BAR_VIEW_CLASS = "com.android.systemui.navigationbar.views.NavigationBarView"

    /** 缓存的 handle，脱离窗口后失效。 */
    @Volatile private var cachedHandle: View? = null

    /**
     * 在 [root] 子树里找 OplusNavigationHandle，找不到时再查 root.rootView。命中后立即记住供其它方法复用。
     *
     * @return handle 实例或 null
     */
    fun findHandle(root: View?): View? {
        if (root == null) return null
        // A cached view that is still attached is returned without a search; a detached one is
        // cleared so the tree is searched again.
        cachedHandle?.let { if (it.isAttachedToWindow) return it else cachedHandle = null }
        val h = searchHandle(root) ?: run {
            val alt = try { root.rootView } catch (_: Throwable) { null }
            // The alt !== root check skips a second search of the same tree when root is already
            // its own rootView.
            if (alt != null && alt !== root) searchHandle(alt) else null
        }
        if (h != null) cachedHandle = h
        return h
    }

    fun rememberHandle(handle: View) {
        cachedHandle = handle
    }

    private fun searchHandle(v: View): View? {
        // Compares the exact runtime class name, so subclasses of the handle class do not match.
        if (v.javaClass.name == HANDLE_CLASS) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                // Pre-order search: the first match in child order wins.
                val r = searchHandle(v.getChildAt(i))
                if (r != null) return r
            }
        }
        return null
    }

    /** 沿 parent 链向上找 NavigationBarView，最多 16 层。 */
    fun findNavBarView(start: View?): Any? {
        var v: Any? = start
        var depth = 0
        // Checks at most 16 views, counting start, and gives null once a parent is not a View.
        while (v != null && depth < 16) {
            if (v is View && v.javaClass.name == NAV_BAR_VIEW_CLASS) return v
            v = if (v is View) v.parent else null
            depth++
        }
        return null
    }

    /**
     * 反射判定通知栏是否展开：
     * `mPanelExpansionInteractor.isFullyExpanded() || isPanelExpanded()`。
     */
    fun isShadeExpanded(navBarView: Any?): Boolean {
        if (navBarView == null) return false
        return try {
            val interactor = ObReflect.getObjectField(navBarView, "mPanelExpansionInteractor") ?: return false
            // Any result other than true, including null, counts as not expanded.
            val full = ObReflect.callBooleanMethod(interactor, "isFullyExpanded") == true
            val panel = ObReflect.callBooleanMethod(interactor, "isPanelExpanded") == true
            full || panel
        } catch (_: Throwable) {
            false
        }
    }

    /** Handle 是否可见。 */
    fun isHandleVisible(handle: View): Boolean {
        return try {
            handle.isAttachedToWindow && handle.isShown && handle.windowVisibility == View.VISIBLE
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 上下扩展边缘像素：dp × density，默认 8dp；取不到 density 时按 3 计算。
     */
    fun bandPaddingPx(): Int {
        val dp = ObSettingsClient.int(ObConfig.KEY_BAND_PADDING, ObConfig.DEFAULT_BAND_PADDING)
        val density = try {
            cachedHandle?.resources?.displayMetrics?.density ?: 3f
        } catch (_: Throwable) { 3f }
        // rint rounds halves to even, so 9 dp at density 2.5 gives 22.5, which becomes 22.
        return Math.rint((dp * density).toDouble()).toInt()
    }
}
