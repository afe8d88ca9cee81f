/*
 * Checks that launching MainActivity shows the settings screen with its defaults: no destination,
 * HTML format, and the app's version.
 */
package org.tortatec.applistbackup

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheSettingsScreen() {
        for (text in listOf("Destination", "None", "Choose", "Backup format", "HTML")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
        // Read from the package manager so the check follows whatever version the build sets.
        val versionName = rule.activity.packageManager.getPackageInfo(rule.activity.packageName, 0).versionName!!
        // The Version row lies further down the list, so it is scrolled into view before it can
        // count as displayed.
        rule.onNodeWithText("Version").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText(versionName).assertIsDisplayed()
    }
}
