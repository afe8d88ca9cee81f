/*
 * Renders the backup settings screen, with a Fragment hosting Compose UI. The Fragment holds the
 * activity-result launchers for picking a backup folder and passes them into SettingsScreen as
 * callbacks. SettingsScreen reads SettingsViewModel LiveData through observeAsState and writes
 * changes back through the model's save methods. Format selection makes a round trip: the screen
 * puts the current set into backupFormatsSelection, the Fragment observes it and shows a
 * multi-choice dialog, and dismissing the dialog resets the selection to null. A backup limit of
 * -1 means every backup is kept.
 */
package org.tortatec.applistbackup.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import org.tortatec.applistbackup.BackupService
import org.tortatec.applistbackup.R
import org.tortatec.applistbackup.data.BackupFormat
import org.tortatec.applistbackup.reader.ReaderActivity
import org.tortatec.applistbackup.settings.data.BackupDataActivity
import org.tortatec.applistbackup.settings.tvpicker.TvFolderPickerActivity

class SettingsFragment : Fragment() {
    /**
     * The Fragment and SettingsScreen share this model instance, so both see the same LiveData.
     */
    private val model: SettingsViewModel by viewModels()

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the Fragment is created. The callback gets a null uri when the user cancels
     * the picker, and then nothing changes.
     */
    private val openDocumentTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Without a persisted grant, access to the tree URI ends with the process. Both read
            // and write are requested so backups can later be written to the folder and listed
            // from it.
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            model.saveBackupUri(uri)
        }
    }

    // Android TV has no system folder picker.
    private val pickTvFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // Only a successful result that carries a URI is saved. A cancel or an empty result leaves
        // the current destination unchanged.
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            model.saveBackupUri(uri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // versionName can be null, and orEmpty turns that into "", which the version row then
        // shows as blank text.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        return ComposeView(context).apply {
            setContent {
                MaterialTheme {
                    SettingsScreen(
                        model = model,
                        version = version,
                        onChangeDestination = ::changeDestination,
                        onFaqClick = { openDocument(R.string.faq, "faq") },
                        onLinkClick = ::openDocument,
                        onBackupDataClick = { startActivity(Intent(context, BackupDataActivity::class.java)) },
                    )
                }
            }
        }
    }

    /**
     * Observing starts after the view exists so that the dialog has a live context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it is removed with the view. Because
        // LiveData delivers its current value to a new observer, a selection that is still
        // non-null shows the dialog again when the view is recreated.
        model.backupFormatsSelection.observe(viewLifecycleOwner) { selected ->
            if (selected != null) showBackupFormatsDialog(selected)
        }
    }

    private fun changeDestination() {
        // Devices reporting FEATURE_LEANBACK are TVs, which get the app's own folder picker.
        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            pickTvFolder.launch(Intent(requireContext(), TvFolderPickerActivity::class.java))
        } else {
            // A null input starts the system tree picker with no initial folder.
            openDocumentTree.launch(null)
        }
    }

    private fun showBackupFormatsDialog(selected: Set<BackupFormat>) {
        // The entries list fixes the index order that both the labels and the checked array use.
        val formats = BackupFormat.entries
        // Each entry maps to whether it is in the selection. For example, with three entries and
        // only the second selected, checked is [false, true, false].
        val checked = formats.map { it in selected }.toBooleanArray()
        // The click listener writes ticks into checked in place, so the OK handler reads the
        // latest state. The labels shown are the enum constant names.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.backup_format)
            .setMultiChoiceItems(formats.map { it.name }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                model.saveBackupFormats(formats.filterIndexed { index, _ -> checked[index] }.toSet())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { model.selectBackupFormats(null) }
            .show()
    }

    private fun openDocument(titleResource: Int, link: String) {
        startActivity(
            Intent(requireContext(), ReaderActivity::class.java)
                .setData(Uri.parse("android.resource://${requireContext().packageName}/raw/$link"))
                .putExtra(Intent.EXTRA_TITLE, getString(titleResource))
        )
    }
}

/**
 * The screen itself never starts activities. Navigation goes through the callbacks, while settings
 * are read from and written to the model directly.
 */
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
    // These initial values apply until the LiveData emits: a set containing only HTML, and -1,
    // which means keep all.
    val backupFormats = model.backupFormats.observeAsState(setOf(BackupFormat.HTML))
    val backupLimit = model.backupLimit.observeAsState(-1)
    val unlimited = backupLimit.value == -1
    // backupLimitFloat holds the last accepted limit, and inputText holds the raw text in the
    // field. inputText is seeded only once, so later limit changes reach the field only through
    // the switch or the Done action.
    var backupLimitFloat by remember { mutableFloatStateOf(backupLimit.value.toFloat()) }
    val (inputText, setInputText) = remember { mutableStateOf(backupLimitFloat.toInt().toString()) }
    // The effect is keyed on the limit value, so it runs again and copies each new stored limit
    // into backupLimitFloat.
    LaunchedEffect(backupLimit.value) {
        backupLimitFloat = backupLimit.value.toFloat()
    }
    val context = LocalContext.current
    // The constant key runs refresh once, when the screen first enters composition.
    LaunchedEffect(true) { model.refresh() }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
        SettingsRow(
            stringResource(R.string.destination), null,
            { },
            {
                Button(onChangeDestination) {
                    // The label depends only on whether a destination has been saved yet.
                    when (backupUri.value) {
                        null -> Text(stringResource(R.string.choose))
                        else -> Text(stringResource(R.string.change))
                    }
                }
            },
            {
                Text(
                    text = when {
                        // The stored URI is shown as a readable path built by BackupService rather
                        // than as the raw URI string.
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
                    // This only publishes the current set. The dialog is opened by the Fragment's
                    // observer of backupFormatsSelection.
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
                // When checked, the switch means unlimited. Turning it off starts with a limit of
                // 1 and also sets the text to "1", because the field would otherwise keep its old
                // text.
                Switch(
                    checked = unlimited,
                    onCheckedChange = { keepAll ->
                        if (keepAll) {
                            model.saveBackupLimit(-1)
                        } else {
                            setInputText("1")
                            model.saveBackupLimit(1)
                        }
                    }
                )
            },
            null,
            null
        )

        // The limit editor appears only while a finite limit is set.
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
                    // The Done action resets the text from backupLimitFloat. For example, if the
                    // saved limit is 5 and the user clears the field and presses Done, the field
                    // shows "5" again.
                    OutlinedTextField(
                        value = inputText,
                        modifier = Modifier.width(72.dp),
                        onValueChange = { newText ->
                            val newNum = newText.toIntOrNull()
                            // Accept if it's empty (user is deleting)
                            // or if it's a valid number between 1 and 1000
                            if (newText.isEmpty() || (newNum != null && newNum > 0 && newNum <= 1000)) {
                                // Rejected input such as "0", "1001" or "abc" never reaches this
                                // call, so the field keeps its previous text.
                                setInputText(newText)

                                // Update the stored limit and notify ViewModel if we have a number
                                if (newNum != null) {
                                    backupLimitFloat = newNum.toFloat()
                                    model.saveBackupLimit(newNum)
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

        // This row opens BackupDataActivity through the Fragment's callback.
        SettingsRow(
            stringResource(R.string.backup_data_settings), null,
            {},
            {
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

        // The Terms and Privacy rows pass a title resource and a raw resource name, which
        // openDocument uses to open ReaderActivity.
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
        // The version string comes from the package info that the Fragment read once in
        // onCreateView.
        SettingsRow(
            stringResource(R.string.version_title), null,
            {},
            { Text(text = version) },
            null,
            null
        )
    }
}
