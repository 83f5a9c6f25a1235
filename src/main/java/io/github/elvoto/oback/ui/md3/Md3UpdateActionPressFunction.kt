/*
 * One-argument function reference over a bound receiver: invoke casts it to ObSettingsState and
 * passes the Int straight to updateActionPress.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdateActionPressFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updateActionPress", "updateActionPress(I)V", 0),
    Function1<Int, Any?> { override fun invoke(p1: Int) { (receiver as ObSettingsState).updateActionPress(p1) } }
