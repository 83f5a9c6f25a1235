// Stand-in for ColorOS SystemUI's side-gesture detector (a host program, not rebuilt): the input
// monitor's handler. A touch in the bottom gesture area is injected on for the native home
// gesture, through the hooked runtime.
package com.oplus.systemui.navigationbar.gesture.sidegesture

import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import com.oplus.systemui.navigationbar.gesture.OplusInputInjector
import io.github.libxposed.api.XposedFramework

class SideGestureDetector(
    home: View,
    private val injector: OplusInputInjector,
    displayHeight: Int,
    bottomGestureAreaHeight: Int,
) {
    private val mDisplaySize = Point(0, displayHeight)
    private val mSideGestureConfiguration = SideGestureConfiguration(bottomGestureAreaHeight)
    private val mSideGestureHomeHandleAnimation = SideGestureHomeHandleAnimation(home)

    fun onMotionEventImpl(event: MotionEvent) {
        if (event.rawY >= mDisplaySize.y - mSideGestureConfiguration.getBottomGestureAreaHeight()) {
            XposedFramework.invoke(INJECT_MOTION_EVENT, injector, event)
        }
    }

    private companion object {
        val INJECT_MOTION_EVENT = OplusInputInjector::class.java
            .getDeclaredMethod("injectMotionEvent", MotionEvent::class.java)
    }
}

class SideGestureConfiguration(private val bottomGestureAreaHeight: Int) {
    fun getBottomGestureAreaHeight(): Int = bottomGestureAreaHeight
}

class SideGestureHomeHandleAnimation(private val mHome: View)
