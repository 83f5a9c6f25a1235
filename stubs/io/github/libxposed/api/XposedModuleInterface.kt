// Stand-in for the libxposed API (io.github.libxposed:api): the module callbacks and their
// parameters, with only the members OBack reads.
package io.github.libxposed.api

interface XposedModuleInterface {
    interface ModuleLoadedParam {
        val processName: String
        val isSystemServer: Boolean
    }

    interface PackageLoadedParam {
        val packageName: String
        val isFirstPackage: Boolean
    }

    interface PackageReadyParam {
        val packageName: String
        val classLoader: ClassLoader
    }

    interface SystemServerStartingParam {
        val classLoader: ClassLoader
    }

    interface HotReloadingParam

    fun onModuleLoaded(param: ModuleLoadedParam) {}
    fun onPackageLoaded(param: PackageLoadedParam) {}
    fun onPackageReady(param: PackageReadyParam) {}
    fun onSystemServerStarting(param: SystemServerStartingParam) {}
    fun onHotReloading(param: HotReloadingParam): Boolean = false
}
