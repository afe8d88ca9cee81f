/*
 * Hosts the Markdown reader inside a themed screen with a back bar.
 */
package org.tortatec.applistbackup.reader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import org.tortatec.applistbackup.ui.BackNavigable

/**
 * Shows the Markdown document of the intent's data Uri under the intent's title.
 */
class ReaderActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // A missing title extra gives an empty bar title rather than a crash, and back
                // finishes the activity, returning to whichever screen started it.
                BackNavigable(intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty(), ::finish) { modifier ->
                    BackupMarkdownView(modifier, intent.data)
                }
            }
        }
    }
}
