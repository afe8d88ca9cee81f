/*
 * Lets a user pick a folder under external storage with a D-pad and returns it to the caller as a
 * file Uri. TvFolderPickerActivity hosts TvFolderPicker and gives it focus so key events reach it.
 * The picker keeps the current directory, its sorted subfolders and one selected row index in
 * Compose state. Keys move that index over fixed action rows followed by the folder rows, and
 * Enter acts on the row at the index; FolderPickerItem draws each row and highlights the one at
 * the index. Changing directory reloads the folders and resets the selection, and a dialog can
 * create a subfolder in place.
 */
package org.tortatec.applistbackup.settings.tvpicker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import org.tortatec.applistbackup.utils.Utils

/**
 * Hosts TvFolderPicker and returns the selected folder as a file Uri.
 */
class TvFolderPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val focusRequester = remember { FocusRequester() }
                // Choosing a folder returns it with RESULT_OK and closes the activity; onExit
                // finishes without setting a result, so the caller sees the default
                // RESULT_CANCELED.
                TvFolderPicker(
                    onFolderSelected = { folder ->
                        setResult(RESULT_OK, Intent().setData(Uri.fromFile(folder)))
                        finish()
                    },
                    onExit = ::finish,
                    // D-pad keys reach the picker's onKeyEvent only while it has focus.
                    modifier = Modifier.focusRequester(focusRequester),
                )
                // Runs once after the first composition, when the requester is attached to the
                // picker, so the first D-pad press is handled without the user focusing anything.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }
            }
        }
    }
}

@Composable
fun TvFolderPicker(
    onFolderSelected: (File) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val root = Environment.getExternalStorageDirectory()
    val rootPath = root.path

    var currentPath by remember { mutableStateOf(root) }
    var folders by remember { mutableStateOf<List<File>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var showNewFolderDialog by remember { mutableStateOf(false) }
    // File equality compares path strings, so a directory reached by walking parentFile up from a
    // subfolder counts as the root once its path equals rootPath.
    val isInRoot = currentPath == root
    // Fixed entries above the folder list: select, create and, outside the root, go to parent
    val itemsCountBeforeFolders = if (isInRoot) 2 else 3
    // Example: with root /storage/emulated/0 and current /storage/emulated/0/Download,
    // removePrefix leaves "/Download", which goes through Utils.clearPrefixSlash before being
    // appended to the label.
    val pathLabel = if(isInRoot) "Internal Storage"
                    else "Internal Storage/${Utils.clearPrefixSlash(currentPath.path.removePrefix(rootPath))}"
    val listState = rememberLazyListState()
    // Holds the number of rows rather than the last index: in the root with 3 folders it is 5, and
    // valid indices run 0 to 4; the key handler wraps with it.
    val maxIndex = folders.size + itemsCountBeforeFolders

    // Reruns on every directory change: the highlight goes back to the first row, and the
    // subfolders are reloaded. listFiles returns null for an unreadable directory, which gives an
    // empty list. sortedBy compares names with String order, so upper-case names sort before
    // lower-case ones.
    LaunchedEffect(currentPath) {
        selectedIndex = 0
        folders = currentPath.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name } ?: emptyList()
    }

    // List positions match selectedIndex because the fixed rows come first in the same order, so
    // scrolling to the index keeps the highlighted row on screen.
    LaunchedEffect(selectedIndex) {
        listState.animateScrollToItem(selectedIndex)
    }

    // In a subfolder Back goes up one level instead of closing; the elvis keeps the path unchanged
    // when there is no parent.
    BackHandler {
        if (isInRoot) {
            onExit()
        } else {
            currentPath = currentPath.parentFile ?: currentPath
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp)
            .focusable()
            .onKeyEvent {
                // Only KeyDown is acted on, so a press moves one step instead of two with its
                // KeyUp. Returning false for other keys leaves them unconsumed, so Back still
                // reaches the BackHandler.
                when {
                    it.key == Key.DirectionDown && it.type == KeyEventType.KeyDown -> {
                        // Wraps from the last row to the first: in the root with 3 folders
                        // (maxIndex 5), index 4 becomes 0.
                        selectedIndex = (selectedIndex + 1) % (maxIndex)
                        true
                    }
                    it.key == Key.DirectionUp && it.type == KeyEventType.KeyDown -> {
                        // Wraps from the first row to the last: index 0 becomes maxIndex - 1, and
                        // any other index drops by one.
                        selectedIndex = (if (selectedIndex > 0) selectedIndex else maxIndex) - 1
                        true
                    }
                    (it.key == Key.Enter || it.key == Key.DirectionCenter) && it.type == KeyEventType.KeyDown -> {
                        when {
                            selectedIndex == 0 -> onFolderSelected(currentPath)
                            selectedIndex == 1 -> showNewFolderDialog = true
                            // Index 2 is the parent row only outside the root; in the root it
                            // falls through to the else branch as the first folder.
                            selectedIndex == 2 && !isInRoot -> currentPath = currentPath.parentFile ?: currentPath
                            else -> {
                                val idx = selectedIndex - itemsCountBeforeFolders
                                // Guards against an index beyond the loaded folders; such a press
                                // is consumed and does nothing.
                                if (idx < folders.size) {
                                    currentPath = folders[idx]
                                }
                            }
                        }
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Select Folder",
            style = MaterialTheme.typography.headlineLarge,
            color = Color.White,
            modifier = Modifier.padding(top = 0.dp, bottom = 24.dp),
        )

        Text(
            text = "\uD83D\uDCCD Current: $pathLabel",
            color = Color.White,
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.headlineSmall
        )

        // The rows here must keep the order the key handler assumes: select, create, the parent
        // row outside the root, then the folders.
        LazyColumn(state = listState) {

            item {
                FolderPickerItem(
                    text = "\u2713 Select This Folder",
                    isSelected = selectedIndex == 0
                ) { onFolderSelected(currentPath) }
            }

            item {
                FolderPickerItem(
                    text = "\u2795 Create New Folder",
                    isSelected = selectedIndex == 1
                ) { showNewFolderDialog = true }
            }

            if (!isInRoot) {
                currentPath.parentFile?.let { parent ->
                    item {
                        FolderPickerItem(
                            text = "\u2B06\uFE0F Go to Parent Folder",
                            isSelected = selectedIndex == 2
                        ) { currentPath = parent }
                    }
                }
            }

            // Folder rows follow the fixed rows, so a folder's highlight test subtracts the same
            // offset the Enter handler uses.
            items(folders.size) { index ->

                val folder = folders[index]

                FolderPickerItem(
                    text = "\uD83D\uDCC1 ${folder.name}",
                    isSelected = index == selectedIndex - itemsCountBeforeFolders
                ) {
                    currentPath = folder
                }
            }
        }
    }

    if (showNewFolderDialog) {
        // Remembered inside the if, so the name is dropped when the dialog closes, and each
        // opening starts with an empty field.
        var newFolderName by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showNewFolderDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newFolderName.isNotEmpty()) {
                            val dir = File(currentPath, newFolderName)
                            // mkdir returns false if the folder already exists or cannot be
                            // created; the dialog then closes with no message and the list stays
                            // as it was. On success the list reloads, but the selected index is
                            // kept.
                            if (dir.mkdir()) {
                                folders = currentPath.listFiles()
                                    ?.filter { it.isDirectory }
                                    ?.sortedBy { it.name } ?: emptyList()
                            }
                        }
                        showNewFolderDialog = false
                    }
                ) {
                    Text("Create", color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewFolderDialog = false }) {
                    Text("Cancel", color = Color.White)
                }
            },
            title = { Text("New Folder Name", color = Color.White) },
            text = {
                OutlinedTextField(
                    value = newFolderName,
                    onValueChange = { newFolderName = it },
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                    label = { Text("Folder Name", color = Color.White) },
                    singleLine = true
                )
            },
            containerColor = Color.DarkGray
        )
    }
}

@Composable
fun FolderPickerItem(text: String, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {

    // Padding comes before clip and background, so the vertical gap stays outside the rounded
    // highlight. clickable serves touch or pointer input, and the highlight follows only the
    // key-driven index.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) Color(0xFF0E4DA4) else Color.Transparent)
            .clickable { onClick() }
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp)
        )
    }

}
