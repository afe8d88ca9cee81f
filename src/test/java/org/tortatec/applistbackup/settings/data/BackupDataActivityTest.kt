/*
 * Tests the backup data screen reached from the Backup data row: a ticked box means the field is
 * included and an unticked one is stored as excluded. The screen is launched by hand from the
 * intent the row started, and relaunching it checks the stored exclusions.
 */
package org.tortatec.applistbackup.settings.data

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tortatec.applistbackup.MainActivity

@RunWith(RobolectricTestRunner::class)
class BackupDataActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Boxes are found by their Checkbox role and taken in screen order: package name, version,
     * install date, update date.
     */
    private fun boxes() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    /**
     * Compares each box's state by position with the expected flags.
     */
    private fun assertTicked(vararg ticked: Boolean) {
        val boxes = boxes()
        ticked.forEachIndexed { index, on -> if (on) boxes[index].assertIsOn() else boxes[index].assertIsOff() }
    }

    @Test
    fun exclusionsAreToggledStoredAndShownAgain() {
        rule.onNodeWithText("Backup data").performScrollTo().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        var screen = ActivityScenario.launch<BackupDataActivity>(intent)
        // Nothing is excluded before any change.
        assertTicked(true, true, true, true)
        // Clicking the label toggles its box just as clicking the box itself does below.
        rule.onNodeWithText("Package name").performClick()
        assertTicked(false, true, true, true)
        boxes()[0].performClick()
        assertTicked(true, true, true, true)
        rule.onNodeWithText("Install date").performClick()
        rule.onNodeWithText("Update date").performClick()

        screen.close()
        // The relaunched screen reads the exclusions back, so install and update date come up
        // unticked.
        screen = ActivityScenario.launch(intent)
        assertTicked(true, true, false, false)
        // The top bar's Back finishes the screen.
        rule.onNodeWithContentDescription("Back").performClick()
        screen.onActivity { assertTrue(it.isFinishing) }
    }
}
