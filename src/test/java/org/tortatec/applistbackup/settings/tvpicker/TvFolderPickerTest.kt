/*
 * Tests TvFolderPickerActivity, the folder picker driven by remote-control keys. Each test makes
 * folders Alpha and beta under the external storage root, sends D-pad keys through the Select
 * Folder node and checks the current path label. The last test reaches the picker from the
 * settings screen's Choose button on a leanback device and hands the picker's result back to
 * MainActivity.
 */
package org.tortatec.applistbackup.settings.tvpicker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tortatec.applistbackup.MainActivity

@RunWith(RobolectricTestRunner::class)
class TvFolderPickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val root: File = Environment.getExternalStorageDirectory()

    /**
     * The folders are made before launch so the first listing has them, and launching for a result
     * lets tests read picker.result.
     */
    private fun launchPicker(): ActivityScenario<TvFolderPickerActivity> {
        File(root, "Alpha").mkdirs()
        File(root, "beta").mkdirs()
        return ActivityScenario.launchActivityForResult(TvFolderPickerActivity::class.java)
    }

    /**
     * All keys go to the node labelled Select Folder, which receives them for the picker.
     */
    private fun press(keys: List<Key>) =
        rule.onNodeWithText("Select Folder").performKeyInput { keys.forEach { pressKey(it) } }

    /**
     * Matches the current path label with its fixed prefix.
     */
    private fun assertShows(path: String) = rule.onNodeWithText("\uD83D\uDCCD Current: $path").assertExists()

    @Test
    fun keysMoveBetweenRowsAndFolders() {
        val picker = launchPicker()
        // Two Downs land on Alpha, and Enter opens it.
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.Enter))
        assertShows("Internal Storage/Alpha")
        // Up on the first row wraps to the last one, here the parent row.
        press(listOf(Key.DirectionUp, Key.Enter))
        assertShows("Internal Storage")
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionDown, Key.Enter))
        assertShows("Internal Storage/beta")
        // The first Back climbs one folder, and the second finishes the picker with
        // RESULT_CANCELED.
        picker.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertShows("Internal Storage")
        picker.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_CANCELED, picker.result.resultCode)
    }

    @Test
    fun createNewFolderDialog() {
        launchPicker()
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.Enter))
        // Inside Alpha, Down then Enter opens the create folder dialog.
        press(listOf(Key.DirectionDown, Key.Enter))
        // Creating with an empty name makes no folder.
        rule.onNodeWithText("Create").performClick()
        assertEquals(listOf<String>(), File(root, "Alpha").list()!!.toList())

        press(listOf(Key.Enter))
        rule.onNode(hasSetTextAction()).performTextInput("New")
        rule.onNodeWithText("Create").performClick()
        // The named folder is made on disk and listed at once.
        assertTrue(File(root, "Alpha/New").isDirectory)
        rule.onNodeWithText("\uD83D\uDCC1 New").assertExists()
    }

    @Test
    fun tvDestinationIsPickedFromTheSettings() {
        // With the leanback feature, Choose starts TvFolderPickerActivity instead of the system
        // picker.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        rule.onNodeWithText("Choose").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(TvFolderPickerActivity::class.java.name, request.intent.component!!.className)
        File(root, "Alpha").mkdirs()
        val picker = ActivityScenario.launchActivityForResult<TvFolderPickerActivity>(request.intent)
        // The remote's OK button opens Alpha and selects it.
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        press(listOf(Key.DirectionCenter))
        val result = picker.result
        // The picker's result goes back to the settings screen, which then shows the readable path
        // of Alpha.
        shadowOf(rule.activity).receiveResult(request.intent, result.resultCode, result.resultData)
        rule.onNodeWithText("Internal Storage/Alpha").assertExists()
        rule.onNodeWithText("Choose").assertDoesNotExist()
    }
}
