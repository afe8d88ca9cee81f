/*
 * Shows a markdown document read from a content Uri inside Compose by hosting a RecyclerView whose
 * MarkwonAdapter turns each top-level markdown node into a row, with GFM tables laid out as their
 * own table rows. Theme colors are read from MaterialTheme and captured in both the view and the
 * Markwon renderer, which are remembered per set of colors. A LaunchedEffect reads the file on the
 * IO dispatcher and then hands the text to the adapter on the main thread. When the renderer is
 * rebuilt, the effect runs again, so a rebuilt view is filled as well.
 */
package org.tortatec.applistbackup.reader

import android.net.Uri
import android.text.Spanned
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.recycler.MarkwonAdapter
import io.noties.markwon.recycler.table.TableEntry
import io.noties.markwon.recycler.table.TableEntryPlugin
import io.noties.markwon.utils.Dip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tortatec.applistbackup.R
import org.commonmark.ext.gfm.tables.TableBlock
import java.io.IOException

@Composable
fun BackupMarkdownView(modifier: Modifier = Modifier, uri: Uri? = null) {
    val context = LocalContext.current
    val color = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface

    // Only onSurface is a key here, so a change to primary or surface keeps this view and rebuilds
    // only the renderer below.
    val recyclerView = remember(color) {
        RecyclerView(context).apply {
            this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutManager = LinearLayoutManager(context)
            // Rows default to R.layout.adapter_node with their text in R.id.textView, while
            // TableBlock nodes go through TableEntry, which builds a table layout with one cell
            // view per entry.
            adapter = MarkwonAdapter.builder(
                R.layout.adapter_node,
                R.id.textView
            )
                .include(
                    TableBlock::class.java,
                    TableEntry.create { builder ->
                        builder
                            .tableLayout(R.layout.adapter_table_block, R.id.table_layout)
                            .textLayoutIsRoot(R.layout.view_table_entry_cell)
                    }
                )
                .build()
        }
    }

    // Keyed on all three colors because each is captured by the plugins; a new instance also
    // restarts the LaunchedEffect below.
    val markwon = remember(color, primary, surface) {
        Markwon.builder(context)
            .usePlugin(TableEntryPlugin.create { builder ->
                val dp = Dip.create(context)
                builder
                    .tableCellPadding(dp.toPx(12))
                    .tableBorderWidth(dp.toPx(1))
                    .tableBorderColor(color.copy(alpha = 0.29411766f).toArgb())
                    .tableEvenRowBackgroundColor(color.copy(alpha = 0.08627451f).toArgb())
            })
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder.linkColor(primary.toArgb())
                        .codeTextColor(color.toArgb())
                        .codeBlockTextColor(color.toArgb())
                        .codeBackgroundColor(surface.toArgb())
                        .listItemColor(color.toArgb())
                        .blockQuoteColor(color.toArgb())
                }

                // Sets the base text color on each row's TextView before the markdown is applied,
                // so plain text follows onSurface.
                override fun beforeSetText(textView: TextView, markdown: Spanned) {
                    textView.setTextColor(color.toArgb())
                    super.beforeSetText(textView, markdown)
                }
            })
            .build()
    }

    // Runs again when uri or markwon changes, so a theme change re-reads and re-renders the file;
    // a null uri leaves the list untouched.
    LaunchedEffect(uri, markwon) {
        if (uri != null) {
            val markdownText = withContext(Dispatchers.IO) {
                try {
                    // openInputStream may return null, which ?.use passes on as null; an empty
                    // file gives an empty string and is still rendered.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        stream.bufferedReader().readText()
                    }
                } catch (e: IOException) {
                    // Read failures become null, so the list is not updated instead of the effect
                    // throwing.
                    null
                } catch (e: SecurityException) {
                    null
                }
            }

            if (markdownText != null) {
                withContext(Dispatchers.Main) {
                    // The cast holds because this view's adapter is the MarkwonAdapter built
                    // above.
                    val adapter = recyclerView.adapter as MarkwonAdapter
                    adapter.setMarkdown(markwon, markdownText)
                    // Makes the RecyclerView rebind all rows with the newly parsed nodes.
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // Keyed on the view, so a view rebuilt for a new color replaces the one shown.
    key(recyclerView) {
        AndroidView(
            factory = { recyclerView },
            modifier = modifier.clipToBounds()
        )
    }
}
