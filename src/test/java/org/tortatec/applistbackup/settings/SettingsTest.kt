/*
 * Tests the settings screen in MainActivity: choosing the destination with the system folder
 * picker, the readable form of destination Uris, ticking backup formats in a dialog, and editing
 * the backup limit. Results of started activities are fed back through Robolectric's shadow
 * activity. storedSettings builds a fresh SettingsViewModel whose init reads the preferences, so
 * its values reflect what was written rather than what the screen holds.
 */
package org.tortatec.applistbackup.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.tortatec.applistbackup.BackupService
import org.tortatec.applistbackup.MainActivity
import org.tortatec.applistbackup.data.BackupFormat

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun storedSettings() = SettingsViewModel(rule.activity.application)

    /**
     * Builds a tree Uri under the external storage documents provider, as the system picker
     * returns.
     */
    private fun tree(documentId: String) =
        DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId)

    @Test
    fun destinationIsPickedWithTheSystemFolderPicker() {
        val picker = shadowOf(rule.activity)
        rule.onNodeWithText("Choose").performClick()
        var request = picker.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // A cancelled pick leaves the destination unset, still shown as None.
        picker.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("None").assertExists()

        rule.onNodeWithText("Choose").performClick()
        request = picker.nextStartedActivityForResult
        val uri = tree("primary:Documents/Backups")
        // An OK result carrying the tree must be shown in readable form, replace the Choose label,
        // keep a persisted permission and be stored.
        picker.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithText("Internal Storage/Documents/Backups").assertExists()
        rule.onNodeWithText("Choose").assertDoesNotExist()
        assertEquals(uri, rule.activity.contentResolver.persistedUriPermissions.single().uri)
        assertEquals(uri, storedSettings().backupUri.value)
    }

    @Test
    fun readablePathsOfTreeAndFileUris() {
        val context = rule.activity
        // "primary:" maps to the internal storage label, another volume keeps its id, and a file
        // Uri is shown relative to external storage.
        assertEquals("Internal Storage/Documents/Backups", BackupService.getReadablePathFromUri(context, tree("primary:Documents/Backups")))
        assertEquals("1234-ABCD/Music", BackupService.getReadablePathFromUri(context, tree("1234-ABCD:Music")))
        val download = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "Download"))
        assertEquals("Internal Storage/Download", BackupService.getReadablePathFromUri(context, download))
    }

    /**
     * The Change button on the format row opens an AlertDialog, and waitForIdle lets it appear
     * before Robolectric's latest dialog is read.
     */
    private fun formatsDialog(): AlertDialog {
        rule.onNodeWithText("Change").performClick()
        rule.waitForIdle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun backupFormatsAreTickedInADialog() {
        var dialog = formatsDialog()
        // Item positions follow BackupFormat order, with 0 for HTML and 1 for MARKDOWN, and only
        // HTML is ticked by default.
        assertEquals(listOf(true, false), (0..1).map { dialog.listView.isItemChecked(it) })
        shadowOf(dialog).clickOnItem(1)
        // OK stores the ticked set, shown as names joined by ", ".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.onNodeWithText("HTML, MARKDOWN").assertExists()

        dialog = formatsDialog()
        assertEquals(listOf(true, true), (0..1).map { dialog.listView.isItemChecked(it) })
        shadowOf(dialog).clickOnItem(0)
        // Cancel throws away the unticking of HTML, so both the row and the stored set keep both
        // formats.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        rule.onNodeWithText("HTML, MARKDOWN").assertExists()
        assertEquals(setOf(BackupFormat.HTML, BackupFormat.MARKDOWN), storedSettings().backupFormats.value)
    }

    @Test
    fun backupLimitIsStoredAndShownAfterARestart() {
        // The toggle is on while the limit is the default, and turning it off stores and shows a
        // limit of 1.
        rule.onNode(isToggleable()).assertIsOn().performClick().assertIsOff()
        val field = rule.onNode(hasSetTextAction())
        field.assertTextEquals("1")
        assertEquals(1, storedSettings().backupLimit.value)
        // An empty field stores nothing, and the keyboard's Done puts the stored limit back.
        field.performTextReplacement("")
        // Done is delivered as a keyboard would, through an input connection created on the view
        // inside the content's ComposeView.
        rule.runOnIdle {
            val composeView = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            composeView.getChildAt(0).onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        field.assertTextEquals("1")
        field.performTextReplacement("250")
        // Zero, 1001 and a non-number are each refused, leaving the field and the stored value at
        // 250.
        for (refused in listOf("0", "1001", "abc")) {
            field.performTextReplacement(refused)
            field.assertTextEquals("250")
        }
        assertEquals(250, storedSettings().backupLimit.value)

        // Destroying and relaunching the activity shows the limit is read back from preferences,
        // not kept in memory.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(isToggleable()).assertIsOff()
            rule.onNode(hasSetTextAction()).assertTextEquals("250")
        }
    }
}
