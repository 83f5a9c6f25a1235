/*
 * Wraps a receiver as a one-argument callable: invoke casts it to ObSettingsState and forwards the
 * Int to previewDoubleTapInterval, so a non-ObSettingsState receiver throws ClassCastException.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3PreviewDoubleTapIntervalFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "previewDoubleTapInterval", "previewDoubleTapInterval(I)V", 0),
    Function1<Int, Any?> { override fun invoke(p1: Int) { (receiver as ObSettingsState).previewDoubleTapInterval(p1) } }
