/*
 * Binds a receiver into a one-parameter function; invoke casts it to ObSettingsState and forwards
 * the Int to updateActionLongPress, failing with ClassCastException otherwise.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdateActionLongPressFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updateActionLongPress", "updateActionLongPress(I)V", 0),
    Function1<Int, Any?> { override fun invoke(p1: Int) { (receiver as ObSettingsState).updateActionLongPress(p1) } }
