/*
 * Drives ConfigActivity through Compose UI tests and checks what the screens write into the
 * preferences from ObConfig.prefs. Each test opens the activity through launch, which resets
 * SystemUiHost and seeds stored ints first, so storing oback_theme_style 1 opens the miuix screen
 * instead of Material 3. Nodes are found by the same string resources the screens show. The tests
 * cover section titles, changing and resetting settings on both screens, switching style both
 * ways, and touch logging that depends on mback_log.
 */
package io.github.elvoto.oback

import android.content.SharedPreferences
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.ui.ConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built once per test instance from the application context; launch writes seed values through
     * it and the asserts read back what the screens stored.
     */
    private val prefs: SharedPreferences = ObConfig.prefs(ApplicationProvider.getApplicationContext())

    private fun launch(vararg stored: Pair<String, Int>): ActivityScenario<ConfigActivity> {
        SystemUiHost.reset()
        // Values are written before ActivityScenario.launch, so the activity sees them when it is
        // created; with no pairs the edit is empty.
        prefs.edit { stored.forEach { (k, v) -> putInt(k, v) } }
        return ActivityScenario.launch(ConfigActivity::class.java)
    }

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<OBackApplication>().getString(id)

    /** Clicks the row, button or menu entry labelled [label]; a menu entry is in the last (popup) root. */
    private fun click(label: String) = compose.onAllNodesWithText(label).onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun opensWithSectionTitlesFromResources() {
        launch()
        for (id in listOf(R.string.section_appearance, R.string.section_switch, R.string.section_action,
            R.string.section_parameter, R.string.section_other, R.string.section_about)) {
            // performScrollTo brings each title into view before the check, so titles further down
            // the list are found too.
            compose.onNodeWithText(text(id)).performScrollTo().assertExists()
        }
    }

    @Test
    fun material3ScreenChangesAndResetsTheStoredSettings() {
        launch()
        // The switch is matched as the toggleable node whose parent carries the enabled label; the
        // default true in getBoolean means the assert passes only if false was written.
        compose.onNode(isToggleable() and hasParent(hasText(text(R.string.label_enabled)))).performClick()
        assertFalse(prefs.getBoolean("mback_enabled", true))

        click(text(R.string.label_action_tap))
        click(text(R.string.action_recents))
        // The -1 default makes the assert fail unless picking recents from the tap menu actually
        // stored 3.
        assertEquals(3, prefs.getInt("mback_action_tap", -1))

        // The interval slider has no text of its own, so it is matched by its 100 to 600 range.
        val slider = compose.onNode(SemanticsMatcher("double-tap interval slider") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 100f..600f
        })
        slider.performScrollTo().performTouchInput { down(center); moveTo(centerRight) }
        compose.waitForIdle()
        // While the finger is still down the key is not stored, though the label already reads 600
        // ms; dragging from center to centerRight reaches the top of the range, and only up()
        // commits 600.
        assertFalse(prefs.contains("mback_double_tap_interval_ms"))
        compose.onNodeWithText(text(R.string.value_millis).format(600)).assertExists()
        slider.performTouchInput { up() }
        assertEquals(600, prefs.getInt("mback_double_tap_interval_ms", -1))

        // Reset writes the defaults back: enabled true, tap action 1, interval 250.
        click(text(R.string.about_reset))
        assertTrue(prefs.getBoolean("mback_enabled", false))
        assertEquals(1, prefs.getInt("mback_action_tap", -1))
        assertEquals(250, prefs.getInt("mback_double_tap_interval_ms", -1))

        // Picking the miuix style stores 1 and the screen changes, shown by config_title; the
        // Material 3 screen is found by app_name instead.
        click(text(R.string.theme_miuix))
        assertEquals(1, prefs.getInt("oback_theme_style", -1))
        compose.onNodeWithText(text(R.string.config_title)).assertExists()
    }

    @Test
    fun miuixScreenChangesSettingsShowsAboutAndSwitchesBack() {
        launch("oback_theme_style" to 1)
        compose.onNodeWithText(text(R.string.config_title)).assertExists()
        click(text(R.string.label_vibrate))
        assertFalse(prefs.getBoolean("mback_vibrate", true))
        click(text(R.string.label_action_long_press))
        click(text(R.string.action_back))
        assertEquals(1, prefs.getInt("mback_action_long_press", -1))
        // The version text is formatted with BuildConfig.VERSION_NAME, as ObAboutCard builds it.
        compose.onNodeWithText(text(R.string.about_version).format(BuildConfig.VERSION_NAME)).performScrollTo().assertExists()

        click(text(R.string.theme_md3))
        assertEquals(0, prefs.getInt("oback_theme_style", -1))
        compose.onNodeWithText(text(R.string.app_name)).assertExists()
    }

    @Test
    fun touchesAreLoggedOnlyWhileLogIsOn() {
        // A down at (10, 20) sent straight to the activity; logged counts OBack-tagged lines
        // starting with that exact action and position.
        fun touch(scenario: ActivityScenario<ConfigActivity>) = scenario.onActivity {
            it.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        }
        fun logged() = ShadowLog.getLogsForTag("OBack").count { it.msg.startsWith("app touch action=0 x=10.0 y=20.0") }
        touch(launch())
        assertEquals(0, logged())
        // The flag is set after the first activity is up and before the second launch; the first
        // touch stays unlogged and the touch to the new activity logs once.
        prefs.edit { putBoolean("mback_log", true) }
        touch(ActivityScenario.launch(ConfigActivity::class.java))
        assertEquals(1, logged())
    }
}
