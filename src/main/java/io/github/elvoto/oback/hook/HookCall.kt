package io.github.elvoto.oback.hook

import io.github.libxposed.api.XposedInterface

/**
 * Thin wrapper over the libxposed [XposedInterface.Chain], tracking whether [proceed] was called.
 */
class HookCall(private val chain: XposedInterface.Chain) {

    var proceeded: Boolean = false
        private set

    val thisObject: Any? get() = chain.thisObject

    val args: List<Any?> get() = chain.args

    fun arg(index: Int): Any? = chain.getArg(index)

    /**
     * Sets the flag before calling the chain, so it reads true even if the original call throws.
     */
    fun proceed(): Any? {
        proceeded = true
        return chain.proceed()
    }
}
