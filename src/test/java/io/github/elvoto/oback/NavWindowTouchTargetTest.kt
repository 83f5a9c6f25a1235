/*
 * Checks how the module changes the navigation bar window's touch behaviour. While
 * mback_prevent_touch_through is on, FLAG_NOT_TOUCHABLE and FLAG_SLIPPERY are kept off the nav bar
 * window, other windows keep their flags, and turning the setting off puts the flags back. The
 * insets listener hook widens the touchable region from the handle to the whole bar. The last test
 * shows the hook picks the nav bar's listener even when another view registered one first.
 */
package io.github.elvoto.oback

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_SLIPPERY
import androidx.test.core.app.ApplicationProvider
import com.android.systemui.navigationbar.views.NavigationBar
import com.android.systemui.navigationbar.views.NavigationBarView
import io.github.elvoto.oback.SystemUiHost.publish
import io.github.elvoto.oback.ui.ObSettingsState
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavWindowTouchTargetTest {
    /**
     * A mask for the two flags the module clears, so each assert looks only at these bits.
     */
    private val both = FLAG_NOT_TOUCHABLE or FLAG_SLIPPERY
    private val compute = NavigationBar.InsetsListener::class.java
        .getDeclaredMethod("onComputeInternalInsets", ViewTreeObserver.InternalInsetsInfo::class.java)

    @Test
    fun navWindowFlagsClearedWhileOnRestoredWhenOffOtherWindowsKept() {
        val (_, _, navBar) = SystemUiHost.startSystemUi()
        val params = navBar.frame.layoutParams as WindowManager.LayoutParams
        // Right after startup both flags are already off on the nav bar window, with the setting
        // at its default.
        assertEquals(0, params.flags and both)

        val other = View(ApplicationProvider.getApplicationContext())
        val addView = Class.forName("android.view.WindowManagerImpl")
            .getDeclaredMethod("addView", View::class.java, ViewGroup.LayoutParams::class.java)
        val otherParams = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, both, 0)
        XposedFramework.invoke(addView, navBar.frame.context.getSystemService(WindowManager::class.java), other, otherParams)
        // An overlay added through WindowManagerImpl.addView keeps both flags, so only the nav
        // bar's window is changed.
        assertEquals(both, otherParams.flags and both)

        val setSlippery = NavigationBarView::class.java.getDeclaredMethod("setSlippery", Boolean::class.java)
        // SystemUI asking for slippery is overridden while the setting is on.
        XposedFramework.invoke(setSlippery, navBar.view, true)
        assertEquals(0, params.flags and both)

        // As on a device: the app saves, and the provider observer delivers it on OBack-Settings.
        val window = navBar.frame.parent as ViewRootImpl
        val state = ObSettingsState(ApplicationProvider.getApplicationContext())
        // Worked sequence: off brings both flags back, on clears them, off brings them back again;
        // each step waits for the settings thread and the main looper before reading the window
        // flags.
        for ((on, flags) in listOf(false to both, true to 0, false to both)) {
            state.updatePreventTouchThrough(on)
            SystemUiHost.settle()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(flags, window.windowFlags and both)
        }
        // Off, SystemUI's own later flag changes stand.
        XposedFramework.invoke(setSlippery, navBar.view, false)
        // The result keeps the NOT_TOUCHABLE flag restored above and has no SLIPPERY, as SystemUI
        // asked.
        assertEquals(FLAG_NOT_TOUCHABLE, window.windowFlags and both)
    }

    @Test
    fun insetsListenerMakesTheWholeBarTouchable() {
        val (framework, _, navBar) = SystemUiHost.startSystemUi()
        val info = ViewTreeObserver.InternalInsetsInfo()
        // With the default setting the touchable region covers the bar frame, from (0, 0) to its
        // width and height.
        framework.call(compute, navBar.mOnComputeInternalInsetsListener, info)
        assertEquals(Rect(0, 0, navBar.frame.width, navBar.frame.height), info.touchableRegion.bounds)

        publish("mback_prevent_touch_through" to false)
        framework.call(compute, navBar.mOnComputeInternalInsetsListener, info)
        // With the setting off, the region shrinks to the handle: from its left to its right edge,
        // from the top down to its bottom.
        assertEquals(Rect(navBar.handle.left, 0, navBar.handle.right, navBar.handle.bottom), info.touchableRegion.bounds)
    }

    @Test
    fun listenerHookTakesTheNavBarsNotAnotherWindowsRegisteredFirst() {
        val (framework, module) = SystemUiHost.loadModule()
        // NavigationBar's field can't be read, so the hook waits for the listener to be registered.
        val noNavBar = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name == NavigationBar::class.java.name) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        // With NavigationBar unresolvable the hook has only the registration to go by; the
        // unrelated view's listener, added first, must not be taken.
        module.onPackageReady(XposedFramework.PackageReady(SystemUiHost.SYSTEM_UI, noNavBar))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val add = ViewTreeObserver::class.java
            .getDeclaredMethod("addOnComputeInternalInsetsListener", ViewTreeObserver.OnComputeInternalInsetsListener::class.java)
        XposedFramework.invoke(add, View(context).viewTreeObserver, ViewTreeObserver.OnComputeInternalInsetsListener { })

        val navBar = NavigationBar(context)
        navBar.createView()
        shadowOf(Looper.getMainLooper()).idle()
        val info = ViewTreeObserver.InternalInsetsInfo()
        // The nav bar's listener, registered later, still yields the full-bar region.
        framework.call(compute, navBar.mOnComputeInternalInsetsListener, info)
        assertEquals(Rect(0, 0, navBar.frame.width, navBar.frame.height), info.touchableRegion.bounds)
    }
}
