/*
 * Makes the SystemUI navigation bar window take touches in its own area, rather than letting them
 * pass to the window behind, while a settings switch is on. Hooks on window add and layout updates
 * clear the not-touchable and slippery bits on nav bar windows. The window's first flags are
 * stored so that turning the switch off restores them. Hooks on the nav bar views' slippery
 * updates apply the flags again after those methods run. A separate hook on the nav bar's
 * internal-insets listener sets the touchable region to the full size of the root view that any of
 * these hooks last captured, and the settings watcher posts its re-application to that same root.
 */
package io.github.elvoto.oback.hook

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObReflect
import io.github.elvoto.oback.core.ObSettingsClient
import java.lang.reflect.Method

object NavWindowTouchTargetHooks {

    /**
     * Matched exactly by class name in the view-tree walk, and used as a prefix (with a trailing
     * $) to accept only this class's inner listener classes.
     */
    private const val NAV_BAR_CLASS = "com.android.systemui.navigationbar.views.NavigationBar"
    private const val LISTENER_FIELD = "mOnComputeInternalInsetsListener"

    private const val FLAG_NOT_TOUCHABLE = 0x00000010
    private const val FLAG_SLIPPERY = 0x20000000
    /**
     * Mask of the only two bits this object ever changes in a window's flags: 0x00000010 |
     * 0x20000000 = 0x20000010.
     */
    private const val TOUCH_FLAGS = FLAG_NOT_TOUCHABLE or FLAG_SLIPPERY

    // ViewTreeObserver.InternalInsetsInfo.TOUCHABLE_INSETS_REGION
    private const val TOUCHABLE_INSETS_REGION = 3

    /**
     * Guards originalFlags, the two install flags and writes to navRoot.
     */
    private val lock = Any()
    /**
     * Holds each view's flags from the first time it was seen with the switch on, so turning the
     * switch off restores the two cleared bits rather than leaving them cleared.
     */
    private val originalFlags = HashMap<View, Int>()

    /**
     * Set under the lock on the first hook call, so repeated calls install nothing twice.
     */
    private var installed = false
    /**
     * Set only after a listener hook has succeeded; after that, every later install attempt
     * returns true at once.
     */
    private var insetsHookInstalled = false
    /**
     * Last band that was logged, kept only so the same region is not logged on every insets pass.
     */
    private var lastRegion: IntArray? = null

    /**
     * Root view of the last nav bar view seen by any hook. It is read from the settings listener
     * and from the insets patch.
     */
    @Volatile private var navRoot: View? = null

    // 最近一次调整窗口 flag 时开关是否打开。
    @Volatile var applied: Boolean = false
        private set

    /**
     * The check-and-set of installed runs under the lock, so a second call returns before any hook
     * is placed. Each helper returns quietly when its class or method is missing, which leaves the
     * other hooks in place.
     */
    fun hook(classLoader: ClassLoader) {
        synchronized(lock) {
            if (installed) return
            installed = true
        }

        // Only addView is hooked on WindowManagerImpl; updateViewLayout is hooked on both
        // managers, so a layout update passing through either one is rewritten.
        hookWindowLayout(classLoader, "android.view.WindowManagerImpl", "addView")
        hookWindowLayout(classLoader, "android.view.WindowManagerGlobal", "updateViewLayout")
        hookWindowLayout(classLoader, "android.view.WindowManagerImpl", "updateViewLayout")

        hookSetSlippery(classLoader)
        hookOplusUpdateSlippery(classLoader)
        // The field-type hook is tried first. The add-listener hook and the view-tree walk in
        // setSlippery both stop early once any one of the three has succeeded.
        hookInsetsListener(classLoader)
        hookAddInsetsListener()

        ObLog.i("nav window touch-target hooks installed")
    }

    /** 开关拨动后实时把导航栏窗口的 flag 重新套一遍。 */
    fun startWatcher() {
        // Nothing happens on a switch change until a hook has stored navRoot.
        ObSettingsClient.addChangeListener {
            // Listeners run on the settings thread; the window may only be updated on its own.
            navRoot?.post { applyToKnownWindows(desiredEnabled()) }
        }
    }

    private fun hookWindowLayout(
        classLoader: ClassLoader,
        className: String,
        methodName: String
    ) {
        val targetClass = ObReflect.findClass(className, classLoader) ?: return
        // Only checks that the (View, LayoutParams) overload exists, so the hook is skipped where
        // it does not.
        ObReflect.findMethodExact(
            targetClass,
            methodName,
            View::class.java,
            ViewGroup.LayoutParams::class.java
        ) ?: return
        ObHook.hookMethod(
            "mback.navwindow.$methodName",
            targetClass,
            methodName,
            arrayOf(View::class.java, ViewGroup.LayoutParams::class.java)
        ) { call ->
            val view = call.arg(0) as? View ?: return@hookMethod call.proceed()
            // Params that are not window params are passed through unchanged.
            val params = call.arg(1) as? WindowManager.LayoutParams ?: return@hookMethod call.proceed()
            if (!isNavigationBarView(view)) return@hookMethod call.proceed()
            // Stored before the flags are changed, so gestureBand measures this window.
            rememberNavRoot(view)

            val before = params.flags
            // The caller's params object is edited before the real call, so the window manager
            // receives the changed flags.
            mutateFlags(view, params, desiredEnabled())
            if (before != params.flags) {
                ObLog.v(
                    "nav window flags adjusted view=${view.javaClass.simpleName} " +
                        "0x${Integer.toHexString(before)}->0x${Integer.toHexString(params.flags)}"
                )
            }
            call.proceed()
        }
    }

    /**
     * The original setSlippery runs first. The flags are then applied again, so the switch state
     * decides the two touch bits, whatever the method wrote.
     */
    private fun hookSetSlippery(classLoader: ClassLoader) {
        val navigationBarView = ObReflect.findClass(
            MBackViews.NAV_BAR_VIEW_CLASS,
            classLoader
        ) ?: return
        ObHook.hookMethod(
            "mback.navwindow.setSlippery",
            navigationBarView,
            "setSlippery",
            arrayOf(Boolean::class.javaPrimitiveType!!)
        ) { call ->
            val result = call.proceed()
            val view = call.thisObject as? View
            if (view != null) {
                rememberNavRoot(view)
                // 顺着 view 树找 NavigationBar 实例，补挂 InsetsListener 的 hook。
                installInsetsHookFromViewTree(view)
                reapply(view)
            }
            result
        }
    }

    /**
     * Unlike the setSlippery hook, this one does not try to install the insets hook.
     */
    private fun hookOplusUpdateSlippery(classLoader: ClassLoader) {
        val oplusView = ObReflect.findClass(
            "com.oplusos.systemui.navigationbar.OplusNavigationBarView",
            classLoader
        ) ?: return
        // hookAllMethods covers every overload of updateSlippery, whatever its parameters.
        ObHook.hookAllMethods("mback.navwindow.oplusUpdateSlippery", oplusView, "updateSlippery") { call ->
            val result = call.proceed()
            val view = call.thisObject as? View
            if (view != null) {
                rememberNavRoot(view)
                reapply(view)
            }
            result
        }
    }

    /** 新注册的 OnComputeInternalInsetsListener 也顺手挂上 hook。 */
    private fun hookAddInsetsListener() {
        // Returns without hooking if the listener interface or the exact add method cannot be
        // found.
        val listenerInterface = ObReflect.findClass(
            "android.view.ViewTreeObserver\$OnComputeInternalInsetsListener",
            null
        ) ?: return
        val observerClass = ObReflect.findClass("android.view.ViewTreeObserver", null) ?: return
        ObReflect.findMethodExact(observerClass, "addOnComputeInternalInsetsListener", listenerInterface) ?: return
        ObHook.hookMethod(
            "mback.navwindow.addInsetsListener",
            observerClass,
            "addOnComputeInternalInsetsListener",
            arrayOf(listenerInterface)
        ) { call ->
            val listener = call.arg(0)
            // Only the nav bar's own listener classes are tried, so no other window's listener is
            // hooked in its place. Once one hook succeeds, installInsetsHook returns early.
            if (listener != null && listener.javaClass.name.startsWith("$NAV_BAR_CLASS\$")) {
                installInsetsHook(listener.javaClass)
            }
            call.proceed()
        }
    }

    /**
     * Uses the field's declared type, so it needs no live NavigationBar instance. If it fails, the
     * other two paths try the listener's runtime class instead.
     */
    private fun hookInsetsListener(classLoader: ClassLoader) {
        val navBarClass = ObReflect.findClass(NAV_BAR_CLASS, classLoader) ?: return
        val listenerField = ObReflect.getDeclaredField(navBarClass, LISTENER_FIELD) ?: return
        val listenerClass = listenerField.type
        if (!installInsetsHook(listenerClass)) {
            ObLog.w("nav bar insets listener hook failed: ${listenerClass.name}")
        }
    }

    /**
     * 从当前 view 沿 parent 链往上找 NavigationBar 实例，
     * 给它的 OnComputeInternalInsetsListener 所属类挂上 hook。
     */
    private fun installInsetsHookFromViewTree(view: View) {
        synchronized(lock) { if (insetsHookInstalled) return }
        var current: Any? = view
        val chain = StringBuilder()
        var depth = 0
        // Climbs at most 16 parents and stops at the first parent that is not a View.
        while (current is View && depth < 16) {
            // The chain is built only for the log line when no NavigationBar is found.
            chain.append(current.javaClass.name).append(" < ")
            if (current.javaClass.name == NAV_BAR_CLASS) {
                val listener = ObReflect.getObjectField(current, LISTENER_FIELD)
                ObLog.v("nav bar instance found, listener=${listener?.javaClass?.name ?: "null"}")
                if (listener != null && installInsetsHook(listener.javaClass)) return
                // A null listener or a failed hook ends the walk, since the matching instance has
                // already been reached.
                break
            }
            current = current.parent
            depth++
        }
        ObLog.v("nav bar instance not found, chain=$chain")
    }

    /**
     * Returns true when the hook is already in place or was just placed, and false when neither
     * signature exists or hooking failed. The lock is not held while hooking, and the flag is set
     * only after a success.
     */
    private fun installInsetsHook(listenerClass: Class<*>): Boolean {
        synchronized(lock) { if (insetsHookInstalled) return true }

        // 先试以 InternalInsetsInfo 为参数的签名。
        val infoClass = ObReflect.findClass("android.view.ViewTreeObserver\$InternalInsetsInfo", null)
        if (infoClass != null &&
            ObReflect.findMethodExact(listenerClass, "onComputeInternalInsets", infoClass) != null
        ) {
            val ok = ObHook.hookMethod(
                "mback.navbar.onComputeInternalInsets",
                listenerClass,
                "onComputeInternalInsets",
                arrayOf(infoClass)
            ) { call ->
                val result = call.proceed()
                // Runs after the listener, so the region written here replaces whatever the
                // listener computed; the patch's return value is ignored.
                patchTouchableRegionInfo(call.arg(0))
                result
            }
            if (ok) {
                synchronized(lock) { insetsHookInstalled = true }
                ObLog.i("nav bar touchable-region hook installed on ${listenerClass.name} (InternalInsetsInfo)")
                return true
            }
        }

        // 再试以 WindowInsets 为参数的签名，替换其返回值。
        if (ObReflect.findMethodExact(listenerClass, "onComputeInternalInsets", WindowInsets::class.java) != null) {
            val ok = ObHook.hookMethod(
                "mback.navbar.onComputeInternalInsets",
                listenerClass,
                "onComputeInternalInsets",
                arrayOf(WindowInsets::class.java)
            ) { call ->
                val result = call.proceed()
                // A null patch (switch off, SDK below 30, no size yet, or a reflection failure)
                // falls back to the listener's own result.
                patchTouchableRegionInsets(result) ?: result
            }
            if (ok) {
                synchronized(lock) { insetsHookInstalled = true }
                ObLog.i("nav bar touchable-region hook installed on ${listenerClass.name} (WindowInsets)")
                return true
            }
        }
        return false
    }

    /**
     * Returns true only when both the region and the inset mode were written. Example: a root of
     * 1080x132 makes touchableRegion.set(0, 0, 1080, 132).
     */
    private fun patchTouchableRegionInfo(info: Any?): Boolean {
        if (!desiredEnabled()) return false
        info ?: return false
        val region = gestureBand() ?: return false
        return try {
            // touchableRegion is read as a public field, and Region.set(left, top, right, bottom)
            // is called on it by reflection.
            val regionObj = info.javaClass.getField("touchableRegion").get(info) ?: return false
            regionObj.javaClass.getMethod(
                "set",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            ).invoke(regionObj, region[0], region[1], region[2], region[3])

            // touchableInsets 设为 TOUCHABLE_INSETS_REGION，没有 setter 时直接写字段。
            try {
                // With the mode set to region, the framework uses touchableRegion for touches
                // instead of the window's frame or insets.
                info.javaClass.getMethod("setTouchableInsets", Int::class.javaPrimitiveType)
                    .invoke(info, TOUCHABLE_INSETS_REGION)
            } catch (_: Throwable) {
                // If this field is missing too, the exception reaches the outer catch and false is
                // returned, even though the region has already been set.
                val f = info.javaClass.getDeclaredField("mTouchableInsets")
                f.isAccessible = true
                f.setInt(info, TOUCHABLE_INSETS_REGION)
            }

            val last = lastRegion
            // Logs only when the band differs from the last one logged, for example after the
            // root's size changes.
            if (last == null || !last.contentEquals(region)) {
                lastRegion = region.clone()
                ObLog.v("touchable region set to ${region.joinToString(",")}")
            }
            true
        } catch (t: Throwable) {
            ObLog.v("touchable region patch failed: $t")
            false
        }
    }

    private fun patchTouchableRegionInsets(insets: Any?): WindowInsets? {
        if (!desiredEnabled() || insets !is WindowInsets) return null
        if (Build.VERSION.SDK_INT < 30) return null
        val region = gestureBand() ?: return null
        // A builder is made from each insets, so the result keeps the current insets' content.
        val builder = createRegionBuilder(insets) ?: return null
        return try {
            // Region and mode are set on a copy of the incoming insets; the original object is not
            // changed.
            builder.setTouchableRegion(region[0], region[1], region[2], region[3])
            builder.setTouchableInsets(TOUCHABLE_INSETS_REGION)
            builder.build()
        } catch (t: Throwable) {
            ObLog.v("touchable region patch failed: $t")
            null
        }
    }

    /** 用 navRoot 的实际宽高作为触摸带，尺寸未就绪时返回 null。 */
    private fun gestureBand(): IntArray? {
        // Example: a root laid out at 1080x132 gives [0, 0, 1080, 132], in the window's own
        // coordinates starting at its top-left.
        val root = navRoot
        val width = root?.width ?: 0
        val height = root?.height ?: 0
        if (width > 0 && height > 0) {
            return intArrayOf(0, 0, width, height)
        }
        return null
    }

    /**
     * Any reflection failure is logged and yields null. getDeclaredMethod also finds setters that
     * are not public, and isAccessible lets them be invoked.
     */
    private fun createRegionBuilder(source: WindowInsets): RegionBuilder? = runCatching {
        val windowInsetsBuilderClass = Class.forName("android.view.WindowInsets\$Builder")
        val constructor = windowInsetsBuilderClass.getConstructor(WindowInsets::class.java).apply {
            isAccessible = true
        }
        val builder = constructor.newInstance(source)
        val setTouchableRegion = windowInsetsBuilderClass
            .getDeclaredMethod(
                "setTouchableRegion",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            .apply { isAccessible = true }
        val setTouchableInsets = windowInsetsBuilderClass
            .getDeclaredMethod("setTouchableInsets", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        RegionBuilder(builder, setTouchableRegion, setTouchableInsets)
    }.onFailure {
        ObLog.v("WindowInsets.Builder reflection failed: $it")
    }.getOrNull()

    /**
     * Read on every call, so each hook follows the current switch value.
     */
    private fun desiredEnabled(): Boolean =
        ObSettingsClient.bool(ObConfig.KEY_PREVENT_TOUCH_THROUGH, ObConfig.DEFAULT_PREVENT_TOUCH_THROUGH)

    /**
     * Needs both a nav bar package prefix and "NavigationBar" in the class name. For example,
     * com.android.systemui.navigationbar.views.NavigationBarView passes, while a class in that
     * package without that word does not.
     */
    private fun isNavigationBarView(view: View): Boolean {
        val name = view.javaClass.name
        return (name.startsWith("com.android.systemui.navigationbar") ||
            name.startsWith("com.oplus.systemui.navigationbar") ||
            name.startsWith("com.oplusos.systemui.navigationbar")) &&
            name.contains("NavigationBar")
    }

    /**
     * Returns true only when params.flags was changed. Disabled example: with stored base
     * 0x20000018 and current flags 0x108, desired = 0x108 | 0x20000010 = 0x20000118, and the
     * record is dropped.
     */
    private fun mutateFlags(
        view: View,
        params: WindowManager.LayoutParams,
        enabled: Boolean
    ): Boolean = synchronized(lock) {
        // While on, getOrPut keeps the first flags seen for this view. Turning the switch off takes
        // that record back, so flag changes made elsewhere afterwards pass as they are.
        val base = if (enabled) originalFlags.getOrPut(view) { params.flags } else originalFlags.remove(view) ?: params.flags
        // Only the two touch bits come from base; every other flag stays as the caller set it.
        var desired = (params.flags and TOUCH_FLAGS.inv()) or (base and TOUCH_FLAGS)
        if (enabled) {
            // Example: flags 0x20000018 become 0x00000008 with both bits cleared. When disabled,
            // the two bits come back from the stored base.
            desired = desired and FLAG_NOT_TOUCHABLE.inv()
            desired = desired and FLAG_SLIPPERY.inv()
        }
        // Recorded even when the flags end up unchanged.
        applied = enabled
        // The false result lets callers skip a redundant updateViewLayout.
        if (params.flags == desired) return@synchronized false
        // params is edited in place, so the same object is what gets passed on to the window
        // manager.
        params.flags = desired
        true
    }

    /**
     * 窗口已经挂上之后，调整 flag 并通过 updateViewLayout 立即生效。
     */
    private fun reapply(view: View) {
        // Only a window's root view carries WindowManager.LayoutParams, so child views return
        // here.
        val params = view.layoutParams as? WindowManager.LayoutParams ?: return
        if (!isNavigationBarView(view)) return
        if (!mutateFlags(view, params, desiredEnabled())) return
        try {
            // When this call passes through the hooked WindowManagerImpl.updateViewLayout,
            // mutateFlags finds the flags already as desired and changes nothing.
            view.context.getSystemService(WindowManager::class.java)?.updateViewLayout(view, params)
            ObLog.v("nav window flags re-applied view=${view.javaClass.simpleName}")
        } catch (t: Throwable) {
            ObLog.w("nav window updateViewLayout failed", t)
        }
    }

    private fun rememberNavRoot(view: View) {
        // If rootView throws, the view itself is stored.
        val root = runCatching { view.rootView }.getOrDefault(view)
        synchronized(lock) {
            // Compared by identity, so navRoot is written only when a different root view arrives.
            if (navRoot !== root) navRoot = root
        }
    }

    /** Re-applies the flags to the stored navRoot when the feature toggles. */
    private fun applyToKnownWindows(enabled: Boolean) {
        // Only the single stored root is updated; nothing happens before a hook has seen a nav bar
        // view.
        val root = navRoot ?: return
        try {
            val params = root.layoutParams as? WindowManager.LayoutParams ?: return
            // Skips updateViewLayout when the flags already match the switch.
            if (!mutateFlags(root, params, enabled)) return
            root.context.getSystemService(WindowManager::class.java)?.updateViewLayout(root, params)
            ObLog.i("nav window touch target ${if (enabled) "enabled" else "disabled"}")
        } catch (t: Throwable) {
            ObLog.w("nav window reapply failed", t)
        }
    }

    /**
     * Holds a WindowInsets.Builder made from one insets and its two reflected setters.
     */
    private class RegionBuilder(
        private val builder: Any,
        private val setTouchableRegion: Method,
        private val setTouchableInsets: Method
    ) {
        fun setTouchableRegion(left: Int, top: Int, right: Int, bottom: Int) {
            setTouchableRegion.invoke(builder, left, top, right, bottom)
        }

        fun setTouchableInsets(type: Int) {
            setTouchableInsets.invoke(builder, type)
        }

        /**
         * build is looked up on the builder's runtime class each time it is called.
         */
        fun build(): WindowInsets =
            builder.javaClass.getMethod("build").invoke(builder) as WindowInsets
    }
}
