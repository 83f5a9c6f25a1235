// Stand-in for ColorOS system_server's quick-back policy (a host program, not rebuilt): a BACK key
// is intercepted and handed to the launcher; other keys are not.
package com.android.server.wm

import android.view.KeyEvent

class QuickBackInputPolicy {
    fun interceptKeyEventToLauncherIfNeed(event: KeyEvent): Boolean = event.keyCode == KeyEvent.KEYCODE_BACK
}
