package io.github.elvoto.oback

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import io.github.elvoto.oback.ui.ConfigActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ConfigActivity>()

    @Test
    fun opensWithSectionTitlesFromResources() {
        val res = compose.activity.resources
        for (id in listOf(R.string.section_appearance, R.string.section_switch, R.string.section_action,
            R.string.section_parameter, R.string.section_other, R.string.section_about)) {
            compose.onNodeWithText(res.getString(id)).performScrollTo().assertExists()
        }
    }
}
