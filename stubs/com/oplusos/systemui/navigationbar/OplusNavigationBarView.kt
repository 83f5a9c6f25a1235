// Stand-in for ColorOS SystemUI's navigation bar view extension (a host program, not rebuilt): the
// slippery update the touch-through hooks re-apply after. It has no window of its own here.
package com.oplusos.systemui.navigationbar

import android.content.Context
import android.view.View

class OplusNavigationBarView(context: Context) : View(context) {
    fun updateSlippery() {}
}
