/*
 * Renders the settings screen in the Miuix component style, entirely driven by an ObSettingsState
 * that it reads for every displayed value and writes back through that state's update methods.
 * Radio rows, switches and dropdowns pass each change straight to a matching update call. Sliders
 * split each edit into preview calls while dragging and one commit call on release. The content
 * sits in one scrolling column under a top bar holding a reset button, and ends with the about
 * card.
 */
package io.github.elvoto.oback.ui.miuix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elvoto.oback.R
import io.github.elvoto.oback.core.ObTheme
import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.RadioButtonPreference
import top.yukonga.miuix.kmp.preference.SliderPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

// Miuix 风格设置页。
@Composable
fun MiuixSettingsScreen(state: ObSettingsState) {
    // Loaded once per composition and shared by all four action dropdowns, so a stored action
    // value is simply a position in this array and reordering the resource changes what saved
    // indexes mean.
    val actionLabels = stringArrayResource(R.array.action_labels).toList()
    // The reset button hands resetDefaults over as a function reference, so the screen only shows
    // whatever values the state holds afterwards.
    Scaffold(
        topBar = {
            SmallTopAppBar(
                title = stringResource(R.string.config_title),
                actions = {
                    TextButton(text = stringResource(R.string.about_reset), onClick = state::resetDefaults)
                },
            )
        },
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(bottom = 24.dp),
        ) {
            // The two theme rows act as a radio group only because each compares themeStyle
            // against its own constant; a value matching neither leaves both unselected.
            SmallTitle(text = stringResource(R.string.section_appearance))
            RadioButtonPreference(
                title = stringResource(R.string.theme_md3),
                summary = stringResource(R.string.hint_theme_style),
                selected = state.themeStyle == ObTheme.STYLE_MD3,
                onClick = { state.updateThemeStyle(ObTheme.STYLE_MD3) },
            )
            // Carries no summary; the hint on the first row serves the whole group.
            RadioButtonPreference(
                title = stringResource(R.string.theme_miuix),
                selected = state.themeStyle == ObTheme.STYLE_MIUIX,
                onClick = { state.updateThemeStyle(ObTheme.STYLE_MIUIX) },
            )

            SmallTitle(text = stringResource(R.string.section_switch))
            // Both checked and the change callback go through state, so the switch moves only once
            // updateEnabled changes state.enabled.
            SwitchPreference(
                title = stringResource(R.string.label_enabled),
                summary = stringResource(R.string.hint_enabled),
                checked = state.enabled,
                onCheckedChange = state::updateEnabled,
            )

            SmallTitle(text = stringResource(R.string.section_action))
            // selectedIndex and the callback use the same index space as actionLabels, so the
            // state must keep actionTap inside that array's bounds.
            OverlayDropdownPreference(
                title = stringResource(R.string.label_action_tap),
                summary = stringResource(R.string.hint_action_tap),
                entries = actionLabels,
                selectedIndex = state.actionTap,
                onSelectedIndexChange = state::updateActionTap,
            )
            OverlayDropdownPreference(
                title = stringResource(R.string.label_action_double_tap),
                summary = stringResource(R.string.hint_action_double_tap),
                entries = actionLabels,
                selectedIndex = state.actionDoubleTap,
                onSelectedIndexChange = state::updateActionDoubleTap,
            )
            OverlayDropdownPreference(
                title = stringResource(R.string.label_action_press),
                summary = stringResource(R.string.hint_action_press),
                entries = actionLabels,
                selectedIndex = state.actionPress,
                onSelectedIndexChange = state::updateActionPress,
            )
            OverlayDropdownPreference(
                title = stringResource(R.string.label_action_long_press),
                summary = stringResource(R.string.hint_action_long_press),
                entries = actionLabels,
                selectedIndex = state.actionLongPress,
                onSelectedIndexChange = state::updateActionLongPress,
            )

            // Each slider previews rounded integers while dragging and commits on release, for
            // example a drag position of 237.6 ms becomes 238 through roundToInt before reaching
            // previewDoubleTapInterval.
            SmallTitle(text = stringResource(R.string.section_parameter))
            // The commit reads state.doubleTapInterval instead of a local drag value, so the saved
            // number is whatever the last preview left in state; valueText reads the same
            // property, keeping the label in step with the thumb.
            SliderPreference(
                title = stringResource(R.string.label_double_tap_interval),
                summary = stringResource(R.string.hint_double_tap_interval),
                value = state.doubleTapInterval.toFloat(),
                onValueChange = { state.previewDoubleTapInterval(it.roundToInt()) },
                onValueFinished = { state.commitDoubleTapInterval(state.doubleTapInterval) },
                valueText = stringResource(R.string.value_millis, state.doubleTapInterval),
                valueRange = 100f..600f,
                steps = 9,
            )
            // Same preview-then-commit flow over 80 to 500 ms; the commit again relies on
            // previewPressThreshold having updated pressThreshold.
            SliderPreference(
                title = stringResource(R.string.label_press_threshold),
                summary = stringResource(R.string.hint_press_threshold),
                value = state.pressThreshold.toFloat(),
                onValueChange = { state.previewPressThreshold(it.roundToInt()) },
                onValueFinished = { state.commitPressThreshold(state.pressThreshold) },
                valueText = stringResource(R.string.value_millis, state.pressThreshold),
                valueRange = 80f..500f,
                steps = 20,
            )
            // Same flow in dp units over 0 to 24, with the label formatted by value_dp instead of
            // value_millis.
            SliderPreference(
                title = stringResource(R.string.label_band_padding),
                summary = stringResource(R.string.hint_band_padding),
                value = state.bandPadding.toFloat(),
                onValueChange = { state.previewBandPadding(it.roundToInt()) },
                onValueFinished = { state.commitBandPadding(state.bandPadding) },
                valueText = stringResource(R.string.value_dp, state.bandPadding),
                valueRange = 0f..24f,
                steps = 11,
            )

            SmallTitle(text = stringResource(R.string.section_other))
            // The remaining toggles each map one boolean in state to its own update method, with
            // no link between them on this screen.
            SwitchPreference(
                title = stringResource(R.string.label_vibrate),
                summary = stringResource(R.string.hint_vibrate),
                checked = state.vibrate,
                onCheckedChange = state::updateVibrate,
            )
            SwitchPreference(
                title = stringResource(R.string.label_anti_misfire),
                summary = stringResource(R.string.hint_anti_misfire),
                checked = state.antiMisfire,
                onCheckedChange = state::updateAntiMisfire,
            )
            SwitchPreference(
                title = stringResource(R.string.label_prevent_touch_through),
                summary = stringResource(R.string.hint_prevent_touch_through),
                checked = state.preventTouchThrough,
                onCheckedChange = state::updatePreventTouchThrough,
            )
            SwitchPreference(
                title = stringResource(R.string.label_ripple),
                summary = stringResource(R.string.hint_ripple),
                checked = state.rippleEnabled,
                onCheckedChange = state::updateRippleEnabled,
            )
            SwitchPreference(
                title = stringResource(R.string.label_log),
                summary = stringResource(R.string.hint_log),
                checked = state.logEnabled,
                onCheckedChange = state::updateLogEnabled,
            )

            // The about section uses a Card with its own 16 dp side padding, because the
            // preference rows above supply their own insets and the card does not.
            SmallTitle(text = stringResource(R.string.section_about))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            ) {
                // ObAboutCard draws only the inner content; the width and padding come from the
                // surrounding Card.
                ObAboutCard()
            }
        }
    }
}
