/*
 * Function object of arity one; invoke treats the bound receiver as ObSettingsState and calls
 * updateRippleEnabled with the Boolean, producing Unit as its result.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdateRippleEnabledFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updateRippleEnabled", "updateRippleEnabled(Z)V", 0),
    Function1<Boolean, Any?> { override fun invoke(p1: Boolean) { (receiver as ObSettingsState).updateRippleEnabled(p1) } }
