// Stand-in for ColorOS SystemUI's input injector (a host program, not rebuilt): hands the native
// gesture's motion events to the input system.
package com.oplus.systemui.navigationbar.gesture

import android.hardware.input.InputManagerGlobal
import android.view.MotionEvent

class OplusInputInjector {
    fun injectMotionEvent(event: MotionEvent) {
        InputManagerGlobal.getInstance().injectInputEvent(event, INJECT_ASYNC)
    }

    private companion object {
        const val INJECT_ASYNC = 0
    }
}
