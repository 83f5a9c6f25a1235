/*
 * Test harness for running the OBack module inside a Robolectric SystemUI.
 * RecordingInputManagerGlobal replaces the input manager shadow and keeps a copy of every injected
 * event in one static list. SystemUiHost clears the module's singletons and the library state
 * through reflection, then attaches a fresh XposedFramework before the module's load callback
 * runs. startSystemUi runs a fixed order: load, package ready, navigation bar window, main looper,
 * then the settings thread. publish and touch then give a test its settings changes and the
 * bottom-area motion events to feed in.
 */
package io.github.elvoto.oback

import android.hardware.input.InputManagerGlobal
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.android.systemui.navigationbar.views.NavigationBar
import io.github.elvoto.oback.core.ObApp
import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObRemoteSettings
import io.github.elvoto.oback.core.ObSettingsClient
import io.github.elvoto.oback.hook.MBackClaims
import io.github.elvoto.oback.hook.MBackEngine
import io.github.elvoto.oback.hook.MBackHooks
import io.github.elvoto.oback.hook.NavWindowTouchTargetHooks
import io.github.elvoto.oback.hook.ObHook
import io.github.elvoto.oback.hook.QuickBackBypass
import io.github.libxposed.api.RemotePreferences
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManagerGlobal
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Records every event injected into the input system; Robolectric's own shadow records none. */
@Implements(value = InputManagerGlobal::class, isInAndroidSdk = false)
class RecordingInputManagerGlobal : ShadowInputManagerGlobal() {
    @Implementation
    protected fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        // A copy is kept so that anything the caller later does to the event object leaves the
        // recorded event as it was at injection.
        injected += event.copy()
        // Every injection is reported as accepted, so callers never take a failure path.
        return true
    }

    companion object {
        /**
         * One list shared by every test in the process, cleared only by reset; the copy-on-write
         * list lets events be added from any thread while a test reads it.
         */
        val injected = CopyOnWriteArrayList<InputEvent>()

        /** Key codes of the injected key presses, one per DOWN. */
        fun keyDowns() = injected.filterIsInstance<KeyEvent>().filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode }
    }
}

/**
 * Plays the Xposed framework and SystemUI around OBackModule for a test. Robolectric keeps the
 * module's singletons between tests, so [reset] puts them back to their first state.
 */
object SystemUiHost {
    const val SYSTEM_UI = "com.android.systemui"

    /**
     * Fields are written straight onto each singleton by name, so a renamed field makes this throw
     * NoSuchFieldException and a retyped one fails the cast.
     */
    fun reset() {
        // Each thread with this name is cast to HandlerThread and quit. This pairs with setting
        // ObSettingsClient.started back to false below, so the next start does not meet an old
        // settings thread still running.
        Thread.getAllStackTraces().keys.filter { it.name == "OBack-Settings" }.forEach { (it as HandlerThread).quit() }
        fields(MBackHooks, "installed" to false)
        fields(NavWindowTouchTargetHooks, "installed" to false, "insetsHookInstalled" to false, "lastRegion" to null,
            "navRoot" to null)
        // The map is cleared in place rather than replaced, so the object the hooks hold stays the
        // same one.
        ReflectionHelpers.getField<HashMap<*, *>>(NavWindowTouchTargetHooks, "originalFlags").clear()
        fields(QuickBackBypass, "hooked" to false)
        fields(ObHook, "module" to null)
        fields(ObLog, "framework" to null, "verbose" to false)
        fields(ObApp, "cached" to null)
        fields(ObRemoteSettings, "registered" to false, "service" to null)
        fields(ObSettingsClient, "loaded" to false)
        // The AtomicBoolean flags are set back to false in place instead of swapped for new
        // objects.
        ReflectionHelpers.getField<java.util.concurrent.atomic.AtomicBoolean>(ObSettingsClient, "started").set(false)
        ReflectionHelpers.getField<java.util.concurrent.atomic.AtomicBoolean>(ObSettingsClient, "remoteListenerRegistered").set(false)
        ReflectionHelpers.getField<java.util.concurrent.atomic.AtomicBoolean>(ObSettingsClient, "receiverRegistered").set(false)
        ReflectionHelpers.getField<MutableMap<*, *>>(ObSettingsClient, "values").clear()
        ReflectionHelpers.getField<MutableList<*>>(ObSettingsClient, "changeListeners").clear()
        MBackEngine.reset()
        // After MBackEngine.reset(), these two fields are also written directly, to 0 and true.
        fields(MBackEngine, "lastGestureDownTime" to 0L, "navWindowVisible" to true)
        // A Kotlin object keeps its single instance in the static INSTANCE field, so MBackViews is
        // reached by class name and that field.
        fields(Class.forName("io.github.elvoto.oback.hook.MBackViews").getField("INSTANCE").get(null), "cachedHandle" to null)
        MBackClaims.clear()
        // Library state is cleared as well: service listeners, every remote preferences group, so
        // values published in one test never reach the next, and the current framework, so
        // XposedFramework.invoke uses its unhooked instance until the next attach.
        ReflectionHelpers.getField<MutableList<*>>(XposedServiceHelper, "listeners").clear()
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(RemotePreferences::class.java, "groups").clear()
        ReflectionHelpers.setStaticField(XposedFramework::class.java, "current", null)
        RecordingInputManagerGlobal.injected.clear()
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field inherited from a
     * superclass is not found. For a Kotlin object, whose property fields are static, set ignores
     * the target argument.
     */
    private fun fields(target: Any, vararg values: Pair<String, Any?>) {
        for ((name, value) in values) {
            val field = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
            field.set(target, value)
        }
    }

    /** Creates OBackModule and calls onModuleLoaded as the framework does in [process]. */
    fun loadModule(process: String = SYSTEM_UI): Pair<XposedFramework, OBackModule> {
        // Every load starts from reset, so even a second loadModule in one test gets fresh
        // singletons.
        reset()
        val framework = XposedFramework()
        val module = OBackModule()
        // attach must come before onModuleLoaded: it hands the module its framework and makes it
        // current, so hooks made while loading are recorded and host calls pass through them.
        framework.attach(module)
        // isSystemServer is true only for the process named system; the default SYSTEM_UI gives
        // false.
        module.onModuleLoaded(XposedFramework.ModuleLoaded(process, process == "system"))
        return framework to module
    }

    /** Loads the module into SystemUI and adds the navigation bar window. */
    fun startSystemUi(): Triple<XposedFramework, OBackModule, NavigationBar> {
        val (framework, module) = loadModule()
        // onPackageReady runs before the navigation bar exists, so any hooks it installs are in
        // place when createView calls through XposedFramework.invoke.
        module.onPackageReady(XposedFramework.PackageReady(SYSTEM_UI, javaClass.classLoader!!))
        val navBar = NavigationBar(ApplicationProvider.getApplicationContext())
        navBar.createView()
        // Drains work queued on the main looper while the window was added, before the settings
        // thread is drained.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        return Triple(framework, module, navBar)
    }

    /** Waits until the settings client's thread has run what is posted to it. */
    fun settle() {
        // Only live threads named OBack-Settings are idled, so a thread quit by reset is skipped;
        // with no such thread, this does nothing.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "OBack-Settings" && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
    }

    /** Settings as the app publishes them to the remote group that SystemUI follows. */
    fun publish(vararg values: Pair<String, Any>) {
        // This is the same in-process group object that the framework's getRemotePreferences
        // returns, so listeners the module registered on it fire inside apply on the calling
        // thread.
        val editor = RemotePreferences.of("oback_settings").edit()
        for ((k, v) in values) {
            // Only Int and Boolean values are written; a value of any other type is dropped
            // without error.
            when (v) {
                is Int -> editor.putInt(k, v)
                is Boolean -> editor.putBoolean(k, v)
            }
        }
        // apply stores every put, then calls the listeners once per key; call settle afterwards
        // when the effect runs on the settings thread.
        editor.apply()
    }

    /** A touch at screen x, in the bottom gesture area, with coordinates local to the nav-bar window. */
    fun touch(navBar: NavigationBar, action: Int, x: Float, downTime: Long, eventTime: Long = SystemClock.uptimeMillis()): MotionEvent {
        val screenHeight = navBar.frame.resources.displayMetrics.heightPixels
        // rawY is the middle of the bar in screen space: with a 1920 px screen and a 96 px bar,
        // 1920 - 48 = 1872.
        val rawY = screenHeight - navBar.frame.height / 2f
        return MotionEvent.obtain(downTime, eventTime, action, x, rawY, 0).apply {
            // Offsetting by -(1920 - 96) = -1824 makes the local y 48, the bar's middle, while
            // getRawY still reports 1872. x needs no offset because the bar window spans the full
            // width.
            offsetLocation(0f, -(screenHeight - navBar.frame.height).toFloat())
        }
    }
}
