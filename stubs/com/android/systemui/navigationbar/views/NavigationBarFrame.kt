// Stand-in for SystemUI's navigation bar frame (a host program, not rebuilt): the root of the
// navigation bar window.
package com.android.systemui.navigationbar.views

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class NavigationBarFrame(context: Context) : FrameLayout(context) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = super.dispatchTouchEvent(event)
}
