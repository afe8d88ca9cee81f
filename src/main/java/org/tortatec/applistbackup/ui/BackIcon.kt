/*
 * Draws a back-arrow icon that mirrors in right-to-left layouts, with its screen-reader label read
 * from the localized string resources.
 */
package org.tortatec.applistbackup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.tortatec.applistbackup.R

/**
 * Kept as a composable function value, so callers can pass it wherever a composable slot lambda is
 * expected.
 */
internal val backIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }
