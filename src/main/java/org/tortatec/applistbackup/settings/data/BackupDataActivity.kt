/*
 * Shows one checkbox row per BackupAppInfo entry, where a ticked box means that entry is absent
 * from the view model's exclude list. The activity places the screen inside BackNavigable, passing
 * finish as the back action. On first composition the screen asks the view model to refresh, then
 * observes its exclude list as state. Tapping a row or its checkbox toggles that entry in a copy
 * of the list and passes the whole list to the view model to save.
 */
package org.tortatec.applistbackup.settings.data

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import org.tortatec.applistbackup.R
import org.tortatec.applistbackup.data.BackupAppInfo
import org.tortatec.applistbackup.settings.SettingsRow
import org.tortatec.applistbackup.ui.BackNavigable

class BackupDataActivity : ComponentActivity() {
    private val viewModel: BackupDataViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                BackNavigable(stringResource(R.string.backup_data_settings), ::finish) { modifier ->
                    BackupDataScreen(viewModel, modifier)
                }
            }
        }
    }
}

@Composable
private fun BackupDataScreen(viewModel: BackupDataViewModel, modifier: Modifier) {
    val context = LocalContext.current
    // Until the LiveData emits, the initial empty list makes every box appear ticked.
    val infoExclude = viewModel.backupExcludeData.observeAsState(emptyList())

    // The constant key runs refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(true) {
        viewModel.refresh()
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (info in BackupAppInfo.entries) {
            // Both the row click and the checkbox change call onToggle, so either one flips the
            // same entry.
            SettingsRow(
                title = info.title(context),
                null,
                trailing = {
                    Checkbox(
                        checked = !infoExclude.value.contains(info),
                        onCheckedChange = { onToggle(infoExclude, viewModel, info) },
                        interactionSource = remember { MutableInteractionSource() },
                    )
                },
                {},
                onClick = { onToggle(infoExclude, viewModel, info) },
            )
        }
    }
}

/**
 * Works on a mutable copy of the observed list and leaves the state itself untouched; for example,
 * with [A] excluded, toggling A saves [] and toggling B saves [A, B].
 */
private fun onToggle(
    state: State<List<BackupAppInfo>>,
    viewModel: BackupDataViewModel,
    info: BackupAppInfo,
) {
    val exclude = state.value.toMutableList()
    // indexOf finds only the first match, so just that one occurrence is removed.
    val index = exclude.indexOf(info)
    if (index >= 0) {
        exclude.removeAt(index)
    } else {
        exclude.add(info)
    }
    viewModel.saveBackupExcludeData(exclude)
}
