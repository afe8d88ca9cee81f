/*
 * Wraps a screen in a Material 3 Scaffold whose top app bar shows a title and a back button.
 */
package org.tortatec.applistbackup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A screen under a top bar with its title and a back arrow that calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackNavigable(title: String, onBack: () -> Unit, content: @Composable (Modifier) -> Unit) {
    // The Scaffold's padding is passed as a Modifier, and content that ignores it is drawn under
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        content(Modifier.padding(padding))
    }
}
