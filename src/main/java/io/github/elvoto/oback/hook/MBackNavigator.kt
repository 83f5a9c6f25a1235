/*
 * Turns a recognized gesture action into a system navigation (back, home or recents) aimed at the
 * handle view's display. Each action tries up to three routes in a fixed order and stops at the
 * first that reports success. One route injects a key down/up pair through InputManager by
 * reflection. The other drives the navigation bar's own button view through its sendEvent method.
 * Back on SDK level 37 or higher first tries a key that carries FLAG_FALLBACK.
 */
package io.github.elvoto.oback.hook

import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View

import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObReflect

import java.lang.reflect.Method

/**
 * 导航派发：经 InputManager 注入按键，或回调导航栏按钮视图。
 * 返回在 SDK 37+ 上优先注入带 FLAG_FALLBACK 标记的按键。
 */
object MBackNavigator {

    /**
     * A null handle aborts with a warning, an unknown action only logs, and any exception from the
     * chosen route is caught here, so callers never see it.
     */
    fun navigate(handle: View?, action: Int) {
        val view = handle ?: run {
            ObLog.w("navigate skipped: no handle")
            return
        }
        try {
            when (action) {
                ObConfig.ACTION_BACK -> navigateBack(view)
                ObConfig.ACTION_HOME -> navigateHome(view)
                ObConfig.ACTION_RECENTS -> navigateRecents(view)
                else -> ObLog.i("navigate: no action")
            }
        } catch (e: Throwable) {
            ObLog.e("navigate failed: action=$action", e)
        }
    }

    /** 主页：先注入按键，失败再回调导航栏按钮。 */
    private fun navigateHome(handle: View) {
        if (injectKey(handle, KeyEvent.KEYCODE_HOME, mBackMarker = false)) return
        dispatchNavButton(handle, KeyEvent.KEYCODE_HOME)
    }

    /**
     * 返回：SDK 37+ 先注入带标记的按键，再试导航栏按钮，最后注入普通按键。
     */
    private fun navigateBack(handle: View) {
        // If the marked key fails, or on lower SDK levels, the nav bar button is tried next; a
        // plain key injection is the last resort, and its result is ignored.
        if (Build.VERSION.SDK_INT >= 37 &&
            injectKey(handle, KeyEvent.KEYCODE_BACK, mBackMarker = true)
        ) return
        if (dispatchNavButton(handle, KeyEvent.KEYCODE_BACK)) return
        injectKey(handle, KeyEvent.KEYCODE_BACK, mBackMarker = false)
    }

    /** 多任务：先回调导航栏按钮，失败再注入按键。 */
    private fun navigateRecents(handle: View) {
        // Recents reverses home's order: the button route comes before key injection.
        if (dispatchNavButton(handle, KeyEvent.KEYCODE_APP_SWITCH)) return
        injectKey(handle, KeyEvent.KEYCODE_APP_SWITCH, mBackMarker = false)
    }

    private fun injectKey(handle: View, keyCode: Int, mBackMarker: Boolean): Boolean {
        return try {
            // Uses the static getInstance and the two-argument injectInputEvent(InputEvent, int)
            // with mode 0; a missing class or method throws into the catch and yields false.
            val inputManagerClass = inputManagerClass() ?: return false
            val inputManager = inputManagerClass.getMethod("getInstance").invoke(null)
            val injectMethod = inputManagerClass.getMethod(
                "injectInputEvent",
                InputEvent::class.java,
                Int::class.javaPrimitiveType!!,
            )
            val now = SystemClock.uptimeMillis()
            // 带标记时附加 FLAG_FALLBACK。
            val flags = if (mBackMarker) {
                FLAG_FALLBACK or
                    KeyEvent.FLAG_VIRTUAL_HARD_KEY or
                    KeyEvent.FLAG_FROM_SYSTEM
            } else {
                KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY
            }
            // Down and up share one timestamp for both downTime and eventTime, with repeat 0,
            // metaState 0, scan code 0, the virtual keyboard device and the keyboard source.
            val down = KeyEvent(
                now,
                now,
                KeyEvent.ACTION_DOWN,
                keyCode,
                0,
                0,
                KeyCharacterMap.VIRTUAL_KEYBOARD,
                0,
                flags,
                InputDevice.SOURCE_KEYBOARD,
            )
            val up = KeyEvent(
                now,
                now,
                KeyEvent.ACTION_UP,
                keyCode,
                0,
                0,
                KeyCharacterMap.VIRTUAL_KEYBOARD,
                0,
                flags,
                InputDevice.SOURCE_KEYBOARD,
            )
            // 事件派发到手柄所在的显示。
            val displayId = try {
                // handle.display is null when the view is detached; in that case, or on error, no
                // display id is set and the events keep the one given at construction.
                handle.display?.displayId
            } catch (_: Throwable) {
                null
            }
            if (displayId != null) {
                setDisplayId(down, displayId)
                setDisplayId(up, displayId)
            }
            // The down event is injected once without checking; only the up event is retried, and
            // its outcome alone decides the return value.
            injectMethod.invoke(inputManager, down, 0)
            val injectedUp = injectWithRetry(injectMethod, inputManager, up)
            if (injectedUp) {
                ObLog.v("key injected: $keyCode")
            }
            injectedUp
        } catch (e: Throwable) {
            ObLog.w("key injection failed: $keyCode (${e.javaClass.simpleName})")
            false
        }
    }

    /**
     * Makes up to three attempts with a 10 ms sleep after each failure; success means an invoke
     * finished without throwing.
     */
    private fun injectWithRetry(
        injectMethod: Method,
        inputManager: Any?,
        event: InputEvent,
    ): Boolean {
        repeat(3) {
            try {
                injectMethod.invoke(inputManager, event, 0)
                return true
            } catch (_: Throwable) {
                runCatching { Thread.sleep(10) }
            }
        }
        return false
    }

    /**
     * The method is looked up by reflection on each call; if it is unavailable, the error is
     * swallowed and the event is left unchanged.
     */
    private fun setDisplayId(event: KeyEvent, displayId: Int) {
        try {
            KeyEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType).invoke(event, displayId)
        } catch (_: Throwable) {
        }
    }

    /**
     * Prefers InputManagerGlobal and falls back to InputManager if that can't be loaded; returns
     * null if neither class exists.
     */
    private fun inputManagerClass(): Class<*>? {
        return runCatching { Class.forName("android.hardware.input.InputManagerGlobal") }
            .getOrElse { runCatching { Class.forName("android.hardware.input.InputManager") }.getOrNull() }
    }

    /**
     * ORed into the key flags only for the marked back key.
     */
    private const val FLAG_FALLBACK = 0x02000000

    /**
     * Finds the nav bar view from the handle and picks the button wrapper for the key code,
     * working on its getCurrentView(); any key other than home, back or app switch returns false.
     */
    private fun dispatchNavButton(handle: View, keyCode: Int): Boolean {
        return try {
            val navBarView = MBackViews.findNavBarView(handle) ?: return false
            val buttonViewWrapper = when (keyCode) {
                KeyEvent.KEYCODE_HOME -> ObReflect.callMethod(navBarView, "getHomeButton")
                KeyEvent.KEYCODE_BACK -> ObReflect.callMethod(navBarView, "getBackButton")
                KeyEvent.KEYCODE_APP_SWITCH -> ObReflect.callMethod(navBarView, "getRecentsButton")
                else -> null
            } ?: return false

            val currentView = ObReflect.callMethod(buttonViewWrapper, "getCurrentView")
                ?: return false
            val buttonCode = ObReflect.getIntField(currentView, "mCode")
            // A button whose mCode reads as a different key is refused, so the caller falls
            // through to its next route; an unreadable mCode (null) does not count as a mismatch.
            if (buttonCode != null && buttonCode != keyCode) {
                ObLog.v("nav button mismatch: expect=$keyCode actual=$buttonCode")
                return false
            }

            val now = SystemClock.uptimeMillis()
            // mDownTime gets the same now that the three-argument down call receives; the up call
            // uses the two-argument overload and passes no time.
            ObReflect.setLongField(currentView, "mDownTime", now)
            ObReflect.callMethod(
                currentView,
                "sendEvent",
                KeyEvent.ACTION_DOWN,
                KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                now,
            )
            ObReflect.callMethod(
                currentView,
                "sendEvent",
                KeyEvent.ACTION_UP,
                KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY,
            )
            ObLog.v("nav button dispatched: $keyCode")
            true
        } catch (e: Throwable) {
            ObLog.v("nav button dispatch failed: $keyCode (${e.javaClass.simpleName})")
            false
        }
    }

}
