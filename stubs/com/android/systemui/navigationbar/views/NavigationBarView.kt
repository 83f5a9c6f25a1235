// Stand-in for SystemUI's navigation bar view (a host program, not rebuilt): the fields and methods
// the OBack hooks read or hook, with the back / home / recents buttons.
package com.android.systemui.navigationbar.views

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.android.systemui.navigationbar.views.buttons.ButtonDispatcher
import com.android.systemui.navigationbar.views.buttons.KeyButtonView
import io.github.libxposed.api.XposedFramework

class NavigationBarView(context: Context) : FrameLayout(context) {
    val mPanelExpansionInteractor = PanelExpansionInteractor()
    private val homeButton = ButtonDispatcher(KeyButtonView(context, KeyEvent.KEYCODE_HOME))
    private val backButton = ButtonDispatcher(KeyButtonView(context, KeyEvent.KEYCODE_BACK))
    private val recentsButton = ButtonDispatcher(KeyButtonView(context, KeyEvent.KEYCODE_APP_SWITCH))

    fun getHomeButton() = homeButton
    fun getBackButton() = backButton
    fun getRecentsButton() = recentsButton

    /** Told when the navigation bar window is shown or hidden. */
    fun setWindowVisible(visible: Boolean) {}

    /** Sets or clears FLAG_SLIPPERY on the window that holds this view. */
    fun setSlippery(slippery: Boolean) {
        val root = parent as? View ?: return
        val lp = root.layoutParams as? WindowManager.LayoutParams ?: return
        val flag = WindowManager.LayoutParams.FLAG_SLIPPERY
        lp.flags = if (slippery) lp.flags or flag else lp.flags and flag.inv()
        XposedFramework.invoke(UPDATE_VIEW_LAYOUT, context.getSystemService(WindowManager::class.java), root, lp)
    }

    private companion object {
        val UPDATE_VIEW_LAYOUT = Class.forName("android.view.WindowManagerImpl")
            .getDeclaredMethod("updateViewLayout", View::class.java, android.view.ViewGroup.LayoutParams::class.java)
    }
}

class PanelExpansionInteractor {
    var isFullyExpanded = false
    var isPanelExpanded = false
}
