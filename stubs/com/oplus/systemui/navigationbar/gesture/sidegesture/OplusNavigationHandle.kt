// Stand-in for ColorOS SystemUI's navigation handle (a host program, not rebuilt): the fields and
// methods the OBack hooks read or hook. Its touches go through the hooked runtime.
package com.oplus.systemui.navigationbar.gesture.sidegesture

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import io.github.libxposed.api.XposedFramework

class OplusNavigationHandle(context: Context) : View(context) {
    private val density = context.resources.displayMetrics.density

    /** Height of the drawn bar and its distance from the view's bottom, in px. */
    private val mHeight = (4 * density).toInt()
    private val mHandleBottom = (8 * density).toInt()

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        XposedFramework.invoke(HANDLE_VALID_TOUCH_EVENT, this, event)
        return true
    }

    /** The native home-handle logic, which the stand-in leaves out. */
    fun handleValidTouchEvent(event: MotionEvent) {}

    private companion object {
        val HANDLE_VALID_TOUCH_EVENT = OplusNavigationHandle::class.java
            .getDeclaredMethod("handleValidTouchEvent", MotionEvent::class.java)
    }
}
