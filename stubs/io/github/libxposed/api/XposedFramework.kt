// Host side of the libxposed stand-in: plays the Xposed framework, which is not rebuilt here. It
// attaches itself to a module, records hooks per Executable, runs a hooked call through its
// hookers (proceed() invokes the original by reflection) and keeps the framework log.
package io.github.libxposed.api

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.ExceptionMode
import io.github.libxposed.api.XposedInterface.HookBuilder
import io.github.libxposed.api.XposedInterface.Hooker
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class XposedFramework(
    override val frameworkName: String = "Xposed stand-in",
    override val frameworkVersion: String = "1.0",
    override val apiVersion: Int = 100,
) : XposedInterface {
    class Hook(val id: String?, val mode: ExceptionMode, val hooker: Hooker)

    val logLines: MutableList<String> = CopyOnWriteArrayList()
    private val hooks = ConcurrentHashMap<Executable, MutableList<Hook>>()

    /** Attaches this framework to [module]; calls made through [invoke] now pass its hookers. */
    fun attach(module: XposedModule) {
        module.attachFramework(this)
        current = this
    }

    override fun log(priority: Int, tag: String, msg: String) {
        logLines += "$tag: $msg"
    }

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable) {
        logLines += "$tag: $msg: $tr"
    }

    /**
     * Only reports success here; the real framework deoptimizes the method so that calls inlined
     * by ART reach the hooks.
     */
    override fun deoptimize(executable: Executable) = true

    override fun getRemotePreferences(group: String) = RemotePreferences.of(group)

    /**
     * Hooks recorded here run only for calls routed through invoke or call; the real framework
     * patches the method itself, so every call of it passes the hookers.
     */
    override fun hook(origin: Executable): HookBuilder = object : HookBuilder {
        private var id: String? = null
        private var mode = ExceptionMode.DEFAULT
        override fun setId(id: String) = apply { this.id = id }
        override fun setExceptionMode(mode: ExceptionMode) = apply { this.mode = mode }
        override fun intercept(hooker: Hooker) {
            hooks.getOrPut(origin) { CopyOnWriteArrayList() } += Hook(id, mode, hooker)
        }
    }

    fun hooksOf(executable: Executable): List<Hook> = hooks[executable].orEmpty()

    fun hookIds(): List<String> = hooks.values.flatten().mapNotNull { it.id }

    /** Runs a call of [executable] as the hooked runtime does: each hooker in turn, then the original. */
    fun call(executable: Executable, thisObject: Any?, vararg args: Any?): Any? =
        CallChain(hooksOf(executable), 0, executable, thisObject, args.toList()).proceed()

    private inner class CallChain(
        private val chainHooks: List<Hook>,
        private val index: Int,
        private val executable: Executable,
        override val thisObject: Any?,
        override val args: List<Any?>,
    ) : Chain {
        override fun getArg(index: Int) = args[index]

        override fun proceed(): Any? {
            if (index == chainHooks.size) return invokeOriginal()
            val hook = chainHooks[index]
            val next = CallChain(chainHooks, index + 1, executable, thisObject, args)
            return try {
                hook.hooker.intercept(next)
            } catch (t: Throwable) {
                if (hook.mode != ExceptionMode.PROTECTIVE) throw t
                log(6, "Xposed", "hooker ${hook.id} threw, running the original", t)
                next.proceed()
            }
        }

        private fun invokeOriginal(): Any? = try {
            executable.isAccessible = true
            when (executable) {
                is Method -> executable.invoke(thisObject, *args.toTypedArray())
                is Constructor<*> -> executable.newInstance(*args.toTypedArray())
            }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    class ModuleLoaded(override val processName: String, override val isSystemServer: Boolean) :
        XposedModuleInterface.ModuleLoadedParam

    class PackageLoaded(override val packageName: String, override val isFirstPackage: Boolean) :
        XposedModuleInterface.PackageLoadedParam

    class PackageReady(override val packageName: String, override val classLoader: ClassLoader) :
        XposedModuleInterface.PackageReadyParam

    class SystemServerStarting(override val classLoader: ClassLoader) :
        XposedModuleInterface.SystemServerStartingParam

    object HotReloading : XposedModuleInterface.HotReloadingParam

    companion object {
        private val unhooked = XposedFramework()

        @Volatile
        var current: XposedFramework? = null
            private set

        /** How host code calls a method: through the loaded framework's hookers, if any. */
        fun invoke(method: Method, thisObject: Any?, vararg args: Any?): Any? =
            (current ?: unhooked).call(method, thisObject, *args)
    }
}
