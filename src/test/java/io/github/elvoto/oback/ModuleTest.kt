/*
 * Checks the module's lifecycle under the libxposed framework. ObHook.hookMethod refuses and logs
 * while no framework is attached, and installs a hook once loadModule has attached one. A package
 * other than SystemUI gets no hooks, and hot reload is refused. SystemUI hooks are skipped when
 * the OplusNavigationHandle class cannot be loaded and installed on a later ready call. The
 * system-server hook on QuickBackInputPolicy is installed on SDK 37 and not on the default 35.
 */
package io.github.elvoto.oback

import android.os.Build
import android.view.KeyEvent
import com.android.server.wm.QuickBackInputPolicy
import io.github.elvoto.oback.hook.ObHook
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    /**
     * The policy method that the system-server hook wraps, also used to count hooks and to call
     * through the framework.
     */
    private val target = QuickBackInputPolicy::class.java.getDeclaredMethod("interceptKeyEventToLauncherIfNeed", KeyEvent::class.java)

    @Test
    fun lifecycleAttachesLogAndHooksIgnoresOtherPackagesRefusesHotReload() {
        SystemUiHost.reset()
        // Before loadModule nothing is attached, so hookMethod returns false and logs the skip
        // under the OBack tag.
        assertFalse(ObHook.hookMethod("early", QuickBackInputPolicy::class.java, target.name, KeyEvent::class.java) { it.proceed() })
        assertTrue(ShadowLog.getLogsForTag("OBack").any { it.msg == "hook skipped (no framework): early" })

        val (framework, module) = SystemUiHost.loadModule()
        assertTrue(framework.logLines.single().startsWith("OBack: OBack loaded: framework=Xposed stand-in version=1.0 api=100 process=com.android.systemui"))
        module.onPackageLoaded(XposedFramework.PackageLoaded("com.example", true))
        module.onPackageReady(XposedFramework.PackageReady("com.example", javaClass.classLoader!!))
        // com.example is not SystemUI, so neither package callback installs a hook.
        assertEquals(emptyList<String>(), framework.hookIds())

        assertTrue(ObHook.hookMethod("late", QuickBackInputPolicy::class.java, target.name, KeyEvent::class.java) { it.proceed() })
        assertEquals(1, framework.hooksOf(target).size)
        assertFalse(module.onHotReloading(XposedFramework.HotReloading))
    }

    @Test
    fun systemUiHooksSkipWithoutColorOsHandleAndInstallLater() {
        val (framework, module) = SystemUiHost.loadModule()
        // This class loader throws for any name ending in OplusNavigationHandle and delegates
        // every other name to the test's loader.
        val lacking = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.endsWith("OplusNavigationHandle")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        module.onPackageReady(XposedFramework.PackageReady(SystemUiHost.SYSTEM_UI, lacking))
        assertEquals(emptyList<String>(), framework.hookIds())
        assertTrue(framework.logLines.any { it.contains("not ColorOS SystemUI") })

        // Calling PackageReady again with the normal loader installs the four SystemUI hooks that
        // the first call skipped.
        module.onPackageReady(XposedFramework.PackageReady(SystemUiHost.SYSTEM_UI, javaClass.classLoader!!))
        assertTrue(framework.hookIds().containsAll(listOf("mback.handle.handleValidTouchEvent", "mback.window.dispatchTouchEvent",
            "mback.nav.setWindowVisible", "mback.navwindow.addView")))
    }

    @Test
    fun quickBackBypassLetsMarkedBackSkipThePolicyOnSdk37Only() {
        val (framework, module) = SystemUiHost.loadModule("system")
        module.onSystemServerStarting(XposedFramework.SystemServerStarting(javaClass.classLoader!!))
        // At SDK 35 onSystemServerStarting leaves the policy method unhooked.
        assertEquals(emptyList<XposedFramework.Hook>(), framework.hooksOf(target))

        val (framework37, module37) = SystemUiHost.loadModule("system")
        // SDK_INT is raised only around the starting call and put back in finally, since it is
        // static.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            module37.onSystemServerStarting(XposedFramework.SystemServerStarting(javaClass.classLoader!!))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val policy = QuickBackInputPolicy()
        fun key(code: Int, flags: Int) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, flags)
        // Worked cases: a BACK with the 0x02000000 bit returns false, a plain BACK returns true,
        // and a HOME with the bit returns false.
        assertEquals(false, framework37.call(target, policy, key(KeyEvent.KEYCODE_BACK, 0x02000000)))
        assertEquals(true, framework37.call(target, policy, key(KeyEvent.KEYCODE_BACK, 0)))
        assertEquals(false, framework37.call(target, policy, key(KeyEvent.KEYCODE_HOME, 0x02000000)))
    }
}
