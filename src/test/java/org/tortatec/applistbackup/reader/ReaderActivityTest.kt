/*
 * Opens the FAQ and Terms documents from the settings screen and checks what the reader shows.
 * Each test clicks a row in MainActivity, takes the intent it started from Robolectric's shadow
 * activity and launches ReaderActivity with it by hand, since Robolectric does not start
 * activities itself. The document's text is read from Android TextViews under the reader's window,
 * not from Compose semantics.
 */
package org.tortatec.applistbackup.reader

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tortatec.applistbackup.MainActivity

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Opens the row's document and returns the texts of the views that show it. */
    private fun openDocument(row: String): List<String> {
        rule.onNodeWithText(row).performScrollTo().performClick()
        // The row's captured intent is launched as the reader's own activity scenario.
        val reader = ActivityScenario.launch<ReaderActivity>(shadowOf(rule.activity).nextStartedActivity)
        rule.waitForIdle()
        // A var, because it is assigned inside the onActivity callback.
        var texts = listOf<String>()
        // Walks the view tree depth first and keeps the text of every TextView, so texts follow
        // layout order.
        fun collect(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> view.children.flatMap(::collect).toList()
            else -> emptyList()
        }
        // The document is read off the main thread, so its views come a little later.
        rule.waitUntil(5_000) {
            // Re-collected on each poll, and if nothing appears within 5 seconds waitUntil fails
            // the test.
            reader.onActivity { texts = collect(it.window.decorView) }
            texts.isNotEmpty()
        }
        return texts
    }

    @Test
    fun faqShowsItsHeadingAndTable() {
        val texts = openDocument("FAQ")
        // Two nodes carry the title: the settings row and the reader's top bar.
        rule.onAllNodesWithText("FAQ").assertCountEquals(2)
        assertTrue(texts.toString(), "Frequently asked questions" in texts)
        assertTrue(texts.toString(), "Backup format" in texts)
    }

    @Test
    fun termsOpenUnderTheirTitle() {
        val texts = openDocument("Terms")
        rule.onAllNodesWithText("Terms").assertCountEquals(2)
        // The paragraph is one TextView, so only its start is matched.
        assertTrue(texts.toString(), texts.any { it.startsWith("The app is provided as it is") })
    }

    @Test
    fun aMissingDocumentLeavesTheReaderOpen() {
        rule.onNodeWithText("FAQ").performScrollTo().performClick()
        // Keeps the row's intent with its title but points its data at a raw resource that does
        // not exist.
        val intent = shadowOf(rule.activity).nextStartedActivity
            .setData(Uri.parse("android.resource://${rule.activity.packageName}/raw/missing"))
        val reader = ActivityScenario.launch<ReaderActivity>(intent)
        rule.waitForIdle()
        // The reader stays open on a missing document instead of finishing, and its title is still
        // shown.
        reader.onActivity { assertFalse(it.isFinishing) }
        rule.onAllNodesWithText("FAQ").assertCountEquals(2)
    }
}
