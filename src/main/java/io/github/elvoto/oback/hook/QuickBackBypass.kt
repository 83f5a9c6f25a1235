/*
 * Installs at most one interceptor on the system QuickBackInputPolicy, and only on SDK 37 or
 * later. Back key events carrying bit 25 in their flags return false without reaching the original
 * method, while every other event proceeds normally.
 */
package io.github.elvoto.oback.hook

import android.os.Build
import android.view.KeyEvent
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObReflect

/**
 * SDK 37 起，携带回退标志的 KEYCODE_BACK 不再交给
 * QuickBackInputPolicy.interceptKeyEventToLauncherIfNeed 拦截，直接放行。
 */
object QuickBackBypass {
    private const val POLICY_CLASS = "com.android.server.wm.QuickBackInputPolicy"
    private const val FLAG_FALLBACK = 1 shl 25
    /**
     * Set before the SDK and class checks, so a skipped attempt is not retried on later calls.
     */
    private var hooked = false

    fun hook(classLoader: ClassLoader) {
        if (hooked) return
        hooked = true
        if (Build.VERSION.SDK_INT < 37) {
            ObLog.i("quickback bypass skipped: sdk=${Build.VERSION.SDK_INT} < 37")
            return
        }
        val policy = ObReflect.findClass(POLICY_CLASS, classLoader)
        if (policy == null) {
            ObLog.w("quickback bypass skipped: $POLICY_CLASS not found")
            return
        }
        val ok = ObHook.hookMethod(
            "mback.quickback.interceptKeyEventToLauncherIfNeed",
            policy,
            "interceptKeyEventToLauncherIfNeed",
            arrayOf(KeyEvent::class.java),
        ) { call ->
            val event = call.arg(0) as? KeyEvent
            // All three conditions must hold. For example, a back key with flags 0 fails the mask
            // test and goes to call.proceed().
            if (event != null &&
                event.keyCode == KeyEvent.KEYCODE_BACK &&
                (event.flags and FLAG_FALLBACK) != 0
            ) {
                ObLog.v("quickback fallback back allowed")
                false
            } else {
                call.proceed()
            }
        }
        if (ok) ObLog.i("quickback bypass installed")
    }
}
