// Stand-in for SystemUI's navigation bar buttons (a host program, not rebuilt): a holder whose
// current view is a key button that sends its key to the input system.
package com.android.systemui.navigationbar.views.buttons

import android.content.Context
import android.hardware.input.InputManagerGlobal
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View

class ButtonDispatcher(private val currentView: View) {
    fun getCurrentView(): View = currentView
}

class KeyButtonView(context: Context, private val mCode: Int) : View(context) {
    private var mDownTime = 0L

    fun sendEvent(action: Int, flags: Int, `when`: Long) {
        val event = KeyEvent(
            mDownTime, `when`, action, mCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            flags or KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY, InputDevice.SOURCE_KEYBOARD,
        )
        InputManagerGlobal.getInstance().injectInputEvent(event, 0)
    }

    fun sendEvent(action: Int, flags: Int) = sendEvent(action, flags, SystemClock.uptimeMillis())
}
