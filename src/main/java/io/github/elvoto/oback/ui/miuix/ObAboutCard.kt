/*
 * Shows the about card's content in a padded column of three string resources, 4 dp apart, with
 * the first filled in from the build's version name.
 */
package io.github.elvoto.oback.ui.miuix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elvoto.oback.BuildConfig
import io.github.elvoto.oback.R

// 关于卡片内容：版本、作用域与说明。
@Composable
fun ObAboutCard() {
    // The order of the three Text calls sets the order on screen; ConfigActivityTest finds the
    // formatted version line by scrolling to it.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME))
        Text(stringResource(R.string.about_scope))
        Text(stringResource(R.string.about_note))
    }
}
