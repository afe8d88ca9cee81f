/*
 * Immutable value holding a Uri, date and title, compared field by field.
 */
package org.tortatec.applistbackup

import android.net.Uri
import java.util.Date

data class BackupFile(val uri: Uri, val date: Date, val title: String)
