package org.tortatec.applistbackup.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.tortatec.applistbackup.BackupService
import org.tortatec.applistbackup.R
import org.tortatec.applistbackup.data.BackupFormat

@Composable
private fun SettingsScreen(
    model: SettingsViewModel,
    version: String,
    onChangeDestination: () -> Unit,
    onFaqClick: () -> Unit,
    onLinkClick: (titleResource: Int, link: String) -> Unit,
    onBackupDataClick: () -> Unit,
) {
    val backupUri = model.backupUri.observeAsState()
    // HTML is shown until the stored formats arrive.
    val backupFormats = model.backupFormats.observeAsState(setOf(BackupFormat.HTML))
    // -1 means "keep every backup"; it is also the value used until the LiveData emits, so the
    // screen starts in unlimited mode.
    val backupLimit = model.backupLimit.observeAsState(-1)
    val unlimited = backupLimit.value == -1
    // Local copy of the limit that the text field edits and that "Done" restores the text from, so
    // it must follow every saved change.
    var backupLimitFloat by remember { mutableFloatStateOf(backupLimit.value.toFloat()) }
    // Seeded only once from the initial limit; afterwards the text changes only through the
    // switch, the field's own input and "Done".
    val (inputText, setInputText) = remember { mutableStateOf(backupLimitFloat.toInt().toString()) }
    // Keeps the local copy in step with the stored limit.
    LaunchedEffect(backupLimit) {
        backupLimitFloat = backupLimit.value.toFloat()
    }
    val context = LocalContext.current
    // The key never changes, so the model refreshes once when the screen enters composition.
    LaunchedEffect(true) { model.refresh() }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
        SettingsRow(
            stringResource(R.string.destination), null,
            { },
            {
                Button(onChangeDestination) {
                    when (backupUri.value) {
                        null -> Text(stringResource(R.string.choose))
                        else -> Text(stringResource(R.string.change))
                    }
                }
            },
            {
                Text(
                    text = when {
                        // The path is resolved only when a destination URI is set; otherwise the
                        // "none" text is shown.
                        backupUri.value != null -> BackupService.getReadablePathFromUri(
                            context,
                            backupUri.value
                        )

                        else -> stringResource(R.string.none)
                    },
                    fontSize = 12.sp,
                )
            },
            null
        )

        SettingsRow(
            stringResource(R.string.backup_format), null,
            { },
            {
                Button({
                    // The model receives the currently selected formats.
                    model.selectBackupFormats(backupFormats.value)

                }) {
                    Text(stringResource(R.string.change))
                }
            },
            {
                Text(
                    text = backupFormats.value.joinToString(", "),
                    fontSize = 12.sp,
                )
            },
            null
        )

        SettingsRow(
            stringResource(R.string.keep_backups), null,
            { },
            {
                Switch(
                    checked = unlimited,
                    onCheckedChange = { keepAll ->
                        if (keepAll) {
                            model.saveBackupLimit(-1)
                        } else {
                            // Leaving unlimited mode starts at a limit of 1; the text and the
                            // saved value are set together so the field shows what was stored.
                            setInputText("1")
                            model.saveBackupLimit(1)
                        }
                    }
                )
            },
            null,
            null
        )

        // The limit editor exists only while a finite limit is set.
        AnimatedVisibility(!unlimited) {
            val manager = LocalFocusManager.current



            Column (modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.backup_limit_description_prefix),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedTextField(
                        value = inputText,
                        modifier = Modifier.width(72.dp),
                        onValueChange = { newText ->
                            val newNum = newText.toIntOrNull()
                            // Accept if it's empty (user is deleting)
                            // or if it's a valid number between 1 and 1000
                            if (newText.isEmpty() || (newNum != null && newNum > 0 && newNum <= 1000)) {
                                // An empty field is accepted so the user can clear it before
                                // typing, but nothing is saved for it; the stored limit stays at
                                // the last number. Input such as "0", "1001" or "abc" is rejected
                                // and the field keeps its previous text.
                                setInputText(newText)

                                // Update the stored limit and notify ViewModel if we have a number
                                if (newNum != null) {
                                    // newNum has already passed the 1..1000 check, so for example
                                    // 250 is saved as 250.
                                    val validated = newNum.coerceIn(1, 1000)
                                    backupLimitFloat = validated.toFloat()
                                    model.saveBackupLimit(validated)
                                }
                            }
                        },
                        textStyle = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                // Clean up the UI text on keyboard 'Done'
                                setInputText(backupLimitFloat.toInt().toString())
                                manager.clearFocus()
                            }
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                alpha = 0.3f
                            ),
                        )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.backup_limit_description_suffix),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.backup_limit_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        SettingsRow(
            stringResource(R.string.backup_data_settings), null,
            {},
            {
                // The last argument is the row's click action; ">" marks rows that open another
                // screen.
                Text(">")
            },
            null,
            onBackupDataClick
        )

        SettingsRow(stringResource(R.string.faq), null,
            {},
            {
                Text(">")
            },
            null,
            onFaqClick
        )

        SettingsRow(stringResource(R.string.terms), null,
            {},
            {
                Icon(Icons.Rounded.Link, null)
            },
            null,
            { onLinkClick(R.string.terms, "terms") }
        )

        SettingsRow(stringResource(R.string.privacy), null,
            {},
            {
                Icon(Icons.Rounded.Link, null)
            },
            null,
            { onLinkClick(R.string.privacy, "privacy") }
        )
        SettingsRow(
            stringResource(R.string.version_title), null,
            {},
            { Text(text = version) },
            null,
            null
        )
    }
}
