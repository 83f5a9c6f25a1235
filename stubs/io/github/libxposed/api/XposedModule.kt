// Stand-in for the libxposed API (io.github.libxposed:api): the module base class. The framework
// creates the module with the no-argument constructor and attaches itself before any callback.
package io.github.libxposed.api

import java.lang.reflect.Executable

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private lateinit var framework: XposedInterface

    internal fun attachFramework(framework: XposedInterface) {
        this.framework = framework
    }

    override val frameworkName get() = framework.frameworkName
    override val frameworkVersion get() = framework.frameworkVersion
    override val apiVersion get() = framework.apiVersion

    override fun log(priority: Int, tag: String, msg: String) = framework.log(priority, tag, msg)
    override fun log(priority: Int, tag: String, msg: String, tr: Throwable) =
        framework.log(priority, tag, msg, tr)

    override fun hook(origin: Executable) = framework.hook(origin)
    override fun deoptimize(executable: Executable) = framework.deoptimize(executable)
    override fun getRemotePreferences(group: String) = framework.getRemotePreferences(group)
}
