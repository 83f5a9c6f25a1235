/*
 * Builds the settings screen as one scrolling column of labelled rows, grouped under section
 * titles, with a reset button in the top bar. Every displayed value is read from ObSettingsState,
 * and every change goes back to it through its update, preview, commit or reset methods. Apart
 * from each dropdown's open flag, the screen keeps no state of its own. Switch, dropdown and
 * slider rows are drawn by three private helpers, and slider rows report live values during a drag
 * and a separate commit when the drag ends.
 */
package io.github.elvoto.oback.ui.md3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elvoto.oback.R
import io.github.elvoto.oback.core.ObTheme
import io.github.elvoto.oback.ui.ObSettingsState
import kotlin.math.roundToInt

@Composable
fun Md3SettingsScreen(state: ObSettingsState) {
    // All four action dropdowns share this list, so a stored action value is an index into this
    // string array, and its order decides which label each index shows.
    val actions = stringArrayResource(R.array.action_labels).toList()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    TextButton(onClick = { state.resetDefaults() }) {
                        // The reset button only calls resetDefaults; the rows below show whatever
                        // values the state holds on the next recomposition.
                        Text(stringResource(R.string.about_reset))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(padding)
                    .padding(bottom = 24.dp),
        ) {
            // Appearance
            SectionTitle(stringResource(R.string.section_appearance))
            ListItem(
                headlineContent = { Text(stringResource(R.string.label_theme_style)) },
                supportingContent = { Text(stringResource(R.string.hint_theme_style)) },
                trailingContent = {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Theme style is stored as an int. 0 selects Material 3 and 1 selects
                        // MIUIX, and any other value leaves both chips unselected.
                        FilterChip(
                            selected = state.themeStyle == ObTheme.STYLE_MD3,
                            onClick = { state.updateThemeStyle(ObTheme.STYLE_MD3) },
                            label = { Text(stringResource(R.string.theme_md3)) },
                        )
                        FilterChip(
                            selected = state.themeStyle == ObTheme.STYLE_MIUIX,
                            onClick = { state.updateThemeStyle(ObTheme.STYLE_MIUIX) },
                            label = { Text(stringResource(R.string.theme_miuix)) },
                        )
                    }
                },
            )

            // Switch
            SectionTitle(stringResource(R.string.section_switch))
            // remember(state) creates the bound reference once for each state instance and creates
            // a new one only if a different state object is passed in.
            SwitchRow(
                title = stringResource(R.string.label_enabled),
                summary = stringResource(R.string.hint_enabled),
                checked = state.enabled,
                onCheckedChange = remember(state) { state::updateEnabled },
            )

            // Action
            SectionTitle(stringResource(R.string.section_action))
            // The raw stored index is passed through unchanged; DropdownRow clamps it only for
            // display and never writes the clamped value back.
            DropdownRow(
                title = stringResource(R.string.label_action_tap),
                summary = stringResource(R.string.hint_action_tap),
                items = actions,
                selectedIndex = state.actionTap,
                onSelected = remember(state) { state::updateActionTap },
            )
            DropdownRow(
                title = stringResource(R.string.label_action_double_tap),
                summary = stringResource(R.string.hint_action_double_tap),
                items = actions,
                selectedIndex = state.actionDoubleTap,
                onSelected = remember(state) { state::updateActionDoubleTap },
            )
            DropdownRow(
                title = stringResource(R.string.label_action_press),
                summary = stringResource(R.string.hint_action_press),
                items = actions,
                selectedIndex = state.actionPress,
                onSelected = remember(state) { state::updateActionPress },
            )
            DropdownRow(
                title = stringResource(R.string.label_action_long_press),
                summary = stringResource(R.string.hint_action_long_press),
                items = actions,
                selectedIndex = state.actionLongPress,
                onSelected = remember(state) { state::updateActionLongPress },
            )

            // Parameter
            SectionTitle(stringResource(R.string.section_parameter))
            // With steps = 9 the slider has 11 stops across 100 to 600, so it snaps in 50 ms
            // increments: 100, 150, ..., 600.
            SliderRow(
                title = stringResource(R.string.label_double_tap_interval),
                summary = stringResource(R.string.hint_double_tap_interval),
                value = state.doubleTapInterval,
                valueRange = 100f..600f,
                steps = 9,
                valueText = stringResource(R.string.value_millis, state.doubleTapInterval),
                onPreview = remember(state) { state::previewDoubleTapInterval },
                onCommit = remember(state) { { state.commitDoubleTapInterval(state.doubleTapInterval) } },
            )
            // steps = 20 gives 21 intervals over the 420 ms span, so each stop is 20 ms apart: 80,
            // 100, ..., 500.
            SliderRow(
                title = stringResource(R.string.label_press_threshold),
                summary = stringResource(R.string.hint_press_threshold),
                value = state.pressThreshold,
                valueRange = 80f..500f,
                steps = 20,
                valueText = stringResource(R.string.value_millis, state.pressThreshold),
                onPreview = remember(state) { state::previewPressThreshold },
                onCommit = remember(state) { { state.commitPressThreshold(state.pressThreshold) } },
            )
            // steps = 11 gives 12 intervals over 0 to 24, so the padding moves in 2 dp steps.
            SliderRow(
                title = stringResource(R.string.label_band_padding),
                summary = stringResource(R.string.hint_band_padding),
                value = state.bandPadding,
                valueRange = 0f..24f,
                steps = 11,
                valueText = stringResource(R.string.value_dp, state.bandPadding),
                onPreview = remember(state) { state::previewBandPadding },
                onCommit = remember(state) { { state.commitBandPadding(state.bandPadding) } },
            )

            // Other
            SectionTitle(stringResource(R.string.section_other))
            // Each switch below writes straight through its update method on every toggle, with no
            // preview and commit split like the sliders have.
            SwitchRow(
                title = stringResource(R.string.label_vibrate),
                summary = stringResource(R.string.hint_vibrate),
                checked = state.vibrate,
                onCheckedChange = remember(state) { state::updateVibrate },
            )
            SwitchRow(
                title = stringResource(R.string.label_anti_misfire),
                summary = stringResource(R.string.hint_anti_misfire),
                checked = state.antiMisfire,
                onCheckedChange = remember(state) { state::updateAntiMisfire },
            )
            SwitchRow(
                title = stringResource(R.string.label_prevent_touch_through),
                summary = stringResource(R.string.hint_prevent_touch_through),
                checked = state.preventTouchThrough,
                onCheckedChange = remember(state) { state::updatePreventTouchThrough },
            )
            SwitchRow(
                title = stringResource(R.string.label_ripple),
                summary = stringResource(R.string.hint_ripple),
                checked = state.rippleEnabled,
                onCheckedChange = remember(state) { state::updateRippleEnabled },
            )
            SwitchRow(
                title = stringResource(R.string.label_log),
                summary = stringResource(R.string.hint_log),
                checked = state.logEnabled,
                onCheckedChange = remember(state) { state::updateLogEnabled },
            )

            // About
            SectionTitle(stringResource(R.string.section_about))
            // This row has no click handler, so it only displays the text.
            ListItem(
                headlineContent = { Text(stringResource(R.string.label_project_link)) },
                supportingContent = { Text("https://project.example") },
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Primary colour and titleSmall set the headers apart from the ListItem headlines. The larger
    // top padding separates one group from the group above it.
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Only the Switch itself responds to taps. Unlike DropdownRow, the surrounding ListItem has no
 * clickable modifier.
 */
@Composable
private fun SwitchRow(
    title: String,
    summary: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        },
    )
}

/**
 * Opens a menu of items when the row is tapped and reports the chosen position through onSelected.
 * The label shown is always derived from selectedIndex, so it changes only after the caller's
 * state changes.
 */
@Composable
private fun DropdownRow(
    title: String,
    summary: String,
    items: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
) {
    // The open flag is remembered in each row's own composition, so opening one dropdown leaves
    // the others closed.
    var expanded by remember { mutableStateOf(false) }
    // The index is clamped into the list bounds. With 4 items, 7 becomes 3 and -1 becomes 0. For
    // an empty list the upper bound is clamped to 0 rather than -1, so coerceIn is never given an
    // inverted range.
    val safeIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    ListItem(
        modifier = Modifier.clickable { expanded = true },
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The indices check covers the empty-list case, where safeIndex is 0 but there is
                // no item 0, so the label is left blank.
                Text(
                    text = if (safeIndex in items.indices) items[safeIndex] else "",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Tapping outside the menu or pressing back only closes it and does not call
                // onSelected.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    items.forEachIndexed { index, item ->
                        DropdownMenuItem(
                            text = { Text(item) },
                            onClick = remember(onSelected, index) {
                                {
                                    // The menu closes first and then reports the choice; the
                                    // trailing label updates only when the caller feeds back a new
                                    // selectedIndex.
                                    expanded = false
                                    onSelected(index)
                                }
                            },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Shows a titled slider with its formatted value on the right. onPreview fires with a rounded Int
 * on every movement, and onCommit fires once when the user lets go. The slider position follows
 * value, so it only moves if onPreview causes the caller to pass a new value back.
 */
@Composable
private fun SliderRow(
    title: String,
    summary: String,
    value: Int,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    valueText: String,
    onPreview: (Int) -> Unit,
    onCommit: () -> Unit,
) {
    ListItem(
        headlineContent = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title)
                // valueText is formatted by the caller from the stored value, not from the clamped
                // slider position, so the two can differ when the stored value is out of range.
                Text(
                    text = valueText,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        },
        supportingContent = {
            Column {
                Text(summary)
                Slider(
                    value = value.toFloat().coerceIn(valueRange.start, valueRange.endInclusive),
                    onValueChange = remember(onPreview) { { f: Float -> onPreview(f.roundToInt()) } },
                    valueRange = valueRange,
                    steps = steps,
                    onValueChangeFinished = onCommit,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
    )
}
