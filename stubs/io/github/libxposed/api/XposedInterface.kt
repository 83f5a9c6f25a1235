// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves: only
// the members OBack calls. The framework side is XposedFramework in this folder.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Executable

interface XposedInterface {
    val frameworkName: String
    val frameworkVersion: String
    val apiVersion: Int

    fun log(priority: Int, tag: String, msg: String)
    fun log(priority: Int, tag: String, msg: String, tr: Throwable)

    fun hook(origin: Executable): HookBuilder
    fun deoptimize(executable: Executable): Boolean

    fun getRemotePreferences(group: String): SharedPreferences

    /** DEFAULT lets a throwing hooker break the call; PROTECTIVE runs the original instead. */
    enum class ExceptionMode { DEFAULT, PROTECTIVE }

    interface HookBuilder {
        fun setId(id: String): HookBuilder
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker)
    }

    interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val thisObject: Any?
        val args: List<Any?>
        fun getArg(index: Int): Any?
        fun proceed(): Any?
    }
}
