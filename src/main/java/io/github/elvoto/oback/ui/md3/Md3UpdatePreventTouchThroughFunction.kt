/*
 * Wraps a receiver as a Boolean-taking function: each invoke casts it to ObSettingsState and
 * forwards the value to updatePreventTouchThrough, so other receiver types raise
 * ClassCastException.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3UpdatePreventTouchThroughFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "updatePreventTouchThrough", "updatePreventTouchThrough(Z)V", 0),
    Function1<Boolean, Any?> { override fun invoke(p1: Boolean) { (receiver as ObSettingsState).updatePreventTouchThrough(p1) } }
