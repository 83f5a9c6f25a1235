/*
 * Hosts the Compose settings screen and, when the log preference is on, logs each touch's action
 * and raw coordinates before normal dispatch.
 */
package io.github.elvoto.oback.ui

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObLog

class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps one ObSettingsState across recompositions instead of reloading the
            // preferences each time.
            val state = remember { ObSettingsState(this) }
            ObThemeRoot(state)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The preference is read on every touch, so toggling logging takes effect on the next
        // event without recreating the activity.
        if (ObConfig.readBool(ObConfig.prefs(this), ObConfig.KEY_LOG, ObConfig.DEFAULT_LOG)) {
            Log.i(
                ObLog.TAG,
                "app touch action=${ev.actionMasked} x=${ev.rawX} y=${ev.rawY}",
            )
        }
        return super.dispatchTouchEvent(ev)
    }
}
