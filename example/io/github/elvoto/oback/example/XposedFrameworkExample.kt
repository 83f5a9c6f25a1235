package io.github.elvoto.oback.example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.systemui.navigationbar.views.NavigationBar
import com.android.systemui.navigationbar.views.NavigationBarFrame
import io.github.elvoto.oback.OBackApplication
import io.github.elvoto.oback.RecordingInputManagerGlobal
import io.github.elvoto.oback.SystemUiHost
import io.github.elvoto.oback.ui.ConfigActivity
import io.github.elvoto.oback.ui.ObSettingsState
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: plays the Xposed framework on an Android host (Robolectric). It loads the module named
 * in META-INF/xposed/java_init.list into each process of scope.list, adds SystemUI's navigation bar,
 * binds the framework service to the settings app, then taps the handle, changes a setting in the
 * app and taps again, printing the module's log and what reached the input system.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingInputManagerGlobal::class])
class XposedFrameworkExample {
    private fun list(name: String) = javaClass.classLoader!!.getResource("META-INF/xposed/$name")!!
        .readText().lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun load(framework: XposedFramework) =
        (Class.forName(list("java_init.list").single()).getDeclaredConstructor().newInstance() as XposedModule)
            .also { framework.attach(it) }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<OBackApplication>()
        val framework = XposedFramework()
        val loader = javaClass.classLoader!!
        for (process in list("scope.list")) {
            val module = load(framework)
            if (process == "system") {
                module.onModuleLoaded(XposedFramework.ModuleLoaded("system_server", true))
                module.onSystemServerStarting(XposedFramework.SystemServerStarting(loader))
            } else {
                module.onModuleLoaded(XposedFramework.ModuleLoaded(process, false))
                module.onPackageLoaded(XposedFramework.PackageLoaded(process, true))
                module.onPackageReady(XposedFramework.PackageReady(process, loader))
            }
        }
        val navBar = NavigationBar(app).also { it.createView() }
        shadowOf(Looper.getMainLooper()).idle()
        SystemUiHost.settle()
        XposedServiceHelper.bind(XposedService())

        tap(navBar)
        ActivityScenario.launch(ConfigActivity::class.java).onActivity { ObSettingsState(it).updateActionTap(3) }
        tap(navBar)

        println("== module log")
        framework.logLines.forEach { println(it) }
        println("== injected into the input system")
        RecordingInputManagerGlobal.injected.forEach { println(it) }
    }

    /** A tap on the navigation handle, as input reaching the hooked navigation bar window. */
    private fun tap(navBar: NavigationBar) {
        val dispatch = NavigationBarFrame::class.java.getDeclaredMethod("dispatchTouchEvent", MotionEvent::class.java)
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 60)) {
            val x = navBar.handle.left + navBar.handle.width / 2f
            XposedFramework.invoke(dispatch, navBar.frame, MotionEvent.obtain(down, time, action, x, navBar.frame.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }
}
