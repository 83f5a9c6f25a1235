// Stand-in for SystemUI's navigation bar controller (a host program, not rebuilt): builds the
// navigation bar window as SystemUI does (the frame holding the bar view holding the ColorOS
// handle), adds it through the window manager and computes its touchable region. The bottom
// gesture monitor and injector of ColorOS are made here too.
package com.android.systemui.navigationbar.views

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import com.oplus.systemui.navigationbar.gesture.OplusInputInjector
import com.oplus.systemui.navigationbar.gesture.sidegesture.OplusNavigationHandle
import com.oplus.systemui.navigationbar.gesture.sidegesture.SideGestureDetector
import io.github.libxposed.api.XposedFramework

class NavigationBar(context: Context) {
    private val density = context.resources.displayMetrics.density
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val height = (48 * density).toInt()

    val frame = NavigationBarFrame(context)
    val view = NavigationBarView(context)
    val handle = OplusNavigationHandle(context)
    val injector = OplusInputInjector()
    val sideGestureDetector = SideGestureDetector(
        handle, injector, context.resources.displayMetrics.heightPixels, height,
    )

    /** In gesture mode only the handle takes touches; the rest of the bar lets them through. */
    val mOnComputeInternalInsetsListener = InsetsListener()

    inner class InsetsListener : ViewTreeObserver.OnComputeInternalInsetsListener {
        override fun onComputeInternalInsets(info: ViewTreeObserver.InternalInsetsInfo) {
            info.touchableRegion.set(handle.left, handle.top, handle.right, handle.bottom)
            info.setTouchableInsets(ViewTreeObserver.InternalInsetsInfo.TOUCHABLE_INSETS_REGION)
        }
    }

    private fun layoutParams() = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        height,
        WindowManager.LayoutParams.TYPE_NAVIGATION_BAR,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_SPLIT_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_SLIPPERY,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.BOTTOM
        title = "NavigationBar0"
    }

    /** Builds the window and adds it; the handle is then attached and shown. */
    fun createView(): NavigationBarFrame {
        view.addView(handle, FrameLayout.LayoutParams((120 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        XposedFramework.invoke(ADD_VIEW, windowManager, frame, layoutParams())
        // The window server shows a new window; Robolectric has none, so it is shown here.
        (frame.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
        XposedFramework.invoke(ADD_INSETS_LISTENER, frame.viewTreeObserver, mOnComputeInternalInsetsListener)
        return frame
    }

    private companion object {
        val ADD_VIEW = Class.forName("android.view.WindowManagerImpl")
            .getDeclaredMethod("addView", View::class.java, ViewGroup.LayoutParams::class.java)
        val ADD_INSETS_LISTENER = ViewTreeObserver::class.java.getDeclaredMethod(
            "addOnComputeInternalInsetsListener", ViewTreeObserver.OnComputeInternalInsetsListener::class.java,
        )
    }
}
