/*
 * Bound one-argument function reference whose invoke casts the stored receiver to ObSettingsState
 * and passes the Int to previewBandPadding, returning Unit.
 */
package io.github.elvoto.oback.ui.md3

import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function1

internal class Md3PreviewBandPaddingFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ObSettingsState::class.java, "previewBandPadding", "previewBandPadding(I)V", 0),
    Function1<Int, Any?> { override fun invoke(p1: Int) { (receiver as ObSettingsState).previewBandPadding(p1) } }
