/*
 * Installs hooks in the host SystemUI that send navigation-bar touches to MBackEngine and, when
 * the engine takes a gesture, keep the original code from also handling it. hookSystemUi is the
 * single entry point. It first checks that the handle class loads. It then wires the handle, frame
 * and nav-bar visibility hooks plus NavWindowTouchTargetHooks, and on SDK level 37 or higher also
 * the detector monitor and the injector filter. Touches arrive through the handle and frame hooks,
 * which may consume them, and through the monitor hook, which only observes. The injector hook
 * drops native injections for gestures that MBackClaims reports as consumed.
 */
package io.github.elvoto.oback.hook

import android.os.Build
import android.view.MotionEvent
import android.view.View

import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObReflect

/**
 * ColorOS 侧滑返回手势框架的 Hook 集合。
 *
 * Hook 对象：
 *  - `OplusNavigationHandle`：手柄条（WindowChannel 通道目标，源视图）。
 *  - `SideGestureDetector`：底部区域原生监听（MonitorChannel 通道）。
 *  - `OplusInputInjector`：原生手势事件注入出口（用于拦截判定）。
 *  - `NavigationBarFrame`：导航条窗口（WindowChannel 通道目标，父视图）。
 */
object MBackHooks {

    private const val HANDLE_CLASS =
        "com.oplus.systemui.navigationbar.gesture.sidegesture.OplusNavigationHandle"
    private const val DETECTOR_CLASS =
        "com.oplus.systemui.navigationbar.gesture.sidegesture.SideGestureDetector"
    private const val INJECTOR_CLASS =
        "com.oplus.systemui.navigationbar.gesture.OplusInputInjector"
    private const val FRAME_CLASS_VIEWS =
        "com.android.systemui.navigationbar.views.NavigationBarFrame"
    private const val FRAME_CLASS_LEGACY = "com.android.systemui.navigationbar.NavigationBarFrame"
    private const val NAV_BAR_VIEW_CLASS =
        "com.android.systemui.navigationbar.views.NavigationBarView"

    /**
     * Set before any hook is added so repeated or concurrent calls return early; it is reset only
     * when the handle class is missing, which lets a later call with another class loader try
     * again.
     */
    private var installed = false

    /**
     * 在 ColorOS SystemUI 进程内安装全部 Hook。
     *
     * @return 是否识别为 ColorOS 环境。
     */
    fun hookSystemUi(classLoader: ClassLoader): Boolean {
        // The unlocked read is a fast path; the second read inside the lock decides which caller
        // goes on, so only the caller that flips the flag installs hooks.
        if (installed) return true
        synchronized(MBackHooks::class.java) {
            if (installed) return true
            installed = true
        }
        // The handle class also serves as the environment check: if it can't be loaded from this
        // class loader, nothing is hooked and false is returned.
        val handleClass = ObReflect.findClass(HANDLE_CLASS, classLoader)
        if (handleClass == null) {
            ObLog.w("not ColorOS SystemUI: $HANDLE_CLASS not found, hooks skipped")
            installed = false
            return false
        }
        ObLog.i("ColorOS SystemUI detected, installing OBack hooks")
        hookHandle(handleClass)
        hookFrame(classLoader)
        hookNavBarVisibility(classLoader)
        NavWindowTouchTargetHooks.hook(classLoader)
        // Below SDK level 37 only the handle, frame, visibility and window-target hooks are
        // active.
        if (Build.VERSION.SDK_INT >= 37) {
            hookMonitor(classLoader)
            hookInjector(classLoader)
        } else {
            ObLog.i("sdk=${Build.VERSION.SDK_INT}: monitor/injector hooks not needed")
        }
        return true
    }

    /**
     * 手柄通道入口：OplusNavigationHandle。
     *  - onAttachedToWindow：缓存 handle 视图。
     *  - handleValidTouchEvent：交给引擎，引擎消费时跳过原生处理。
     */
    private fun hookHandle(handleClass: Class<*>) {
        // The view is recorded before proceed(), so it is remembered even if the original
        // onAttachedToWindow throws.
        ObHook.hookMethod("mback.handle.onAttachedToWindow", handleClass, "onAttachedToWindow") {
            (it.thisObject as? View)?.let { v -> MBackViews.rememberHandle(v) }
            it.proceed()
        }
        ObHook.hookMethod(
            "mback.handle.handleValidTouchEvent",
            handleClass,
            "handleValidTouchEvent",
            MotionEvent::class.java,
        ) {
            val view = it.thisObject as? View
            val event = it.arg(0) as? MotionEvent
            if (view != null && event != null) {
                // When onHandleTouch returns true, the hook returns null without calling
                // proceed(), so the original handleValidTouchEvent is skipped for that event.
                if (MBackEngine.onHandleTouch(view, event)) null else it.proceed()
            } else {
                it.proceed()
            }
        }
    }

    /**
     * 导航条窗口通道：NavigationBarFrame.dispatchTouchEvent。
     * 引擎消费时直接返回 true，否则放行原生分发。
     */
    private fun hookFrame(classLoader: ClassLoader) {
        // Tries the views-package name first, then the older package path; if neither loads, only
        // this channel is lost and installation carries on.
        val frameClass = ObReflect.findClass(FRAME_CLASS_VIEWS, classLoader)
            ?: ObReflect.findClass(FRAME_CLASS_LEGACY, classLoader)
        if (frameClass == null) {
            ObLog.w("NavigationBarFrame not found, window channel disabled")
            return
        }
        ObHook.hookMethod(
            "mback.window.dispatchTouchEvent",
            frameClass,
            "dispatchTouchEvent",
            MotionEvent::class.java,
        ) {
            val view = it.thisObject as? View
            val event = it.arg(0) as? MotionEvent
            // An exception from the engine is logged and counted as not consumed, so the original
            // dispatch still runs and the touch is not lost.
            val consumed = try {
                view != null && event != null && MBackEngine.onFrameTouch(view, event)
            } catch (e: Throwable) {
                ObLog.e("window touch failed", e)
                false
            }
            if (consumed) true else it.proceed()
        }
    }

    /**
     * 导航栏显隐：NavigationBarView.setWindowVisible。
     * 显隐变化转交引擎。
     */
    private fun hookNavBarVisibility(classLoader: ClassLoader) {
        val navBarClass = ObReflect.findClass(NAV_BAR_VIEW_CLASS, classLoader) ?: return
        // setWindowVisible takes a primitive boolean, so the lookup uses the primitive type; the
        // engine is told first, and the original call always proceeds.
        ObHook.hookMethod(
            "mback.nav.setWindowVisible",
            navBarClass,
            "setWindowVisible",
            Boolean::class.javaPrimitiveType!!,
        ) {
            (it.arg(0) as? Boolean)?.let(MBackEngine::onNavWindowVisibilityChanged)
            it.proceed()
        }
    }

    /**
     * 底部区域原生监听：SideGestureDetector.onMotionEventImpl。
     * 仅将非侧边、落在底部手势区内的事件交给引擎（MonitorChannel）。
     */
    private fun hookMonitor(classLoader: ClassLoader) {
        val detectorClass = ObReflect.findClass(DETECTOR_CLASS, classLoader) ?: return
        // hookAllMethods covers every overload named onMotionEventImpl; a first argument that
        // isn't a MotionEvent is ignored.
        ObHook.hookAllMethods("mback.monitor.onMotionEventImpl", detectorClass, "onMotionEventImpl") {
            val event = it.arg(0) as? MotionEvent
            val detector = it.thisObject
            // Events whose edgeFlags contain EDGE_FLAG_SIDE are never forwarded, nor are events
            // outside the bottom area or events for which no handle view is found; errors are only
            // logged.
            if (event != null && detector != null && (event.edgeFlags and EDGE_FLAG_SIDE) == 0) {
                try {
                    if (isInBottomArea(detector, event)) {
                        monitorHandle(detector)?.let { handle ->
                            MBackEngine.onMonitorTouch(handle, event)
                        }
                    }
                } catch (e: Throwable) {
                    ObLog.e("monitor touch failed", e)
                }
            }
            // 原生处理始终放行。
            it.proceed()
        }
    }

    /**
     * 拦截点：OplusInputInjector.injectMotionEvent。
     * 按 downTime 匹配，丢弃已被 OBack 消费的序列的原生注入。
     */
    private fun hookInjector(classLoader: ClassLoader) {
        val injectorClass = ObReflect.findClass(INJECTOR_CLASS, classLoader) ?: return
        ObHook.hookMethod(
            "mback.injector.injectMotionEvent",
            injectorClass,
            "injectMotionEvent",
            MotionEvent::class.java,
        ) {
            val event = it.arg(0) as? MotionEvent
            // All events of one gesture share its downTime, so once MBackClaims marks that time as
            // consumed, each later native injection of the gesture returns null instead of
            // reaching proceed().
            if (event != null && MBackClaims.isConsumed(event.downTime)) {
                ObLog.v("drop native injection (consumed by OBack)")
                null // 吞掉本次注入
            } else {
                it.proceed()
            }
        }
    }

    /**
     * Follows two reflected fields, mSideGestureHomeHandleAnimation and then its mHome; a null
     * link, a non-View value or any reflection error yields null.
     */
    private fun monitorHandle(detector: Any): View? {
        return try {
            val animation = ObReflect.getObjectField(detector, "mSideGestureHomeHandleAnimation")
                ?: return null
            ObReflect.getObjectField(animation, "mHome") as? View
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The bottom area runs from display height minus getBottomGestureAreaHeight() to the bottom
     * edge. For example, with y = 2400 and an area height of 120, rawY values of 2280 and above
     * count. A missing field, a non-Int result or an error gives false.
     */
    private fun isInBottomArea(detector: Any, event: MotionEvent): Boolean {
        return try {
            val displaySize = ObReflect.getObjectField(detector, "mDisplaySize") ?: return false
            val config = ObReflect.getObjectField(detector, "mSideGestureConfiguration") ?: return false
            val height = ObReflect.getIntField(displaySize, "y") ?: return false
            val bottomAreaHeight = (ObReflect.callMethod(config, "getBottomGestureAreaHeight") as? Int)
                ?: return false
            event.rawY >= (height - bottomAreaHeight)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * hookMonitor ANDs this with MotionEvent.edgeFlags, and a nonzero result excludes the event.
     */
    private const val EDGE_FLAG_SIDE = 0x40000000
}
