/*
 * Bound callable whose invoke casts the stored receiver to ObSettingsState and passes the Boolean
 * unchanged to updateEnabled, with Unit as result.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdateEnabledFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updateEnabled", "updateEnabled(Z)V", 0),
    Function1<Boolean, Any?> { override fun invoke(p1: Boolean) { (receiver as ObSettingsState).updateEnabled(p1) } }
