/*
 * Xposed entry point. On load it attaches the logger and hook helper to the framework. Hooks are
 * installed only when SystemUI's package is ready and when system_server starts. In SystemUI the
 * steps run in this order: hooks, then the settings client, then the touch target watcher. Hot
 * reloading is refused.
 */
package io.github.elvoto.oback

import io.github.elvoto.oback.core.ObLog
import io.github.elvoto.oback.core.ObSettingsClient
import io.github.elvoto.oback.hook.MBackHooks
import io.github.elvoto.oback.hook.NavWindowTouchTargetHooks
import io.github.elvoto.oback.hook.ObHook
import io.github.elvoto.oback.hook.QuickBackBypass
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class OBackModule : XposedModule() {

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        // Attaching first lets the load message below, and all later logs, reach the framework log
        // too.
        ObLog.attach(this)
        ObHook.attach(this)
        ObLog.i("OBack loaded: framework=$frameworkName version=$frameworkVersion api=$apiVersion process=${param.processName} systemServer=${param.isSystemServer}")
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        // Written only when ObLog.verbose is set.
        ObLog.v("package loaded: ${param.packageName} first=${param.isFirstPackage}")
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // All other packages are ignored, so the settings client and watcher start only in
        // SystemUI.
        if (param.packageName != SYSTEM_UI_PACKAGE) return
        MBackHooks.hookSystemUi(param.classLoader)
        ObSettingsClient.start()
        NavWindowTouchTargetHooks.startWatcher()
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        ObLog.i("system_server starting")
        QuickBackBypass.hook(param.classLoader)
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        ObLog.i("hot reloading rejected")
        // Returns false to decline the reload.
        return false
    }

    companion object {
        private const val SYSTEM_UI_PACKAGE = "com.android.systemui"
    }
}
