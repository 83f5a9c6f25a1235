/*
 * One-parameter reference bound to a receiver; invoke casts it to ObSettingsState and sends the
 * Boolean to updateLogEnabled, returning Unit.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdateLogEnabledFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updateLogEnabled", "updateLogEnabled(Z)V", 0),
    Function1<Boolean, Any?> { override fun invoke(p1: Boolean) { (receiver as ObSettingsState).updateLogEnabled(p1) } }
