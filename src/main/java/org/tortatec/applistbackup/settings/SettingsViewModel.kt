/*
 * Keeps the backup destination, formats and limit in the shared preferences file named by
 * PREFERENCES and mirrors each in LiveData for the settings screen. refresh reloads all three from
 * the file, and each save method writes one key and then sets its LiveData. The format selection
 * is dialog state only: it is set and cleared through selectBackupFormats and never written to the
 * file.
 */
package org.tortatec.applistbackup.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.tortatec.applistbackup.data.BackupFormat

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private val _backupUri = MutableLiveData<Uri?>()
    val backupUri: LiveData<Uri?> = _backupUri

    private val _backupFormats = MutableLiveData<Set<BackupFormat>>()
    val backupFormats: LiveData<Set<BackupFormat>> = _backupFormats

    /** -1 keeps every backup. */
    private val _backupLimit = MutableLiveData<Int>()
    val backupLimit: LiveData<Int> = _backupLimit

    /** The formats ticked in the selection dialog while it is open; null when it is closed. */
    private val _backupFormatsSelection = MutableLiveData<Set<BackupFormat>?>()
    val backupFormatsSelection: LiveData<Set<BackupFormat>?> = _backupFormatsSelection

    // Loaded before the settings screen first composes, since it seeds its limit field only then.
    init {
        refresh()
    }

    fun refresh() {
        // The Uri is stored as its string and parsed back, and a missing key leaves null, meaning
        // no destination yet.
        _backupUri.value = preferences.getString(KEY_BACKUP_URI, null)?.let(Uri::parse)
        // The HTML default applies only when the key is absent, so a saved empty set stays empty.
        val formats = preferences.getStringSet(KEY_BACKUP_FORMATS, null) ?: setOf(BackupFormat.HTML.name)
        // Matching entries by name drops unknown names and orders by declaration, so a stored
        // {"MARKDOWN", "X"} yields {MARKDOWN}.
        _backupFormats.value = BackupFormat.entries.filter { it.name in formats }.toSet()
        _backupLimit.value = preferences.getInt(KEY_BACKUP_LIMIT, -1)
    }

    fun saveBackupUri(uri: Uri) {
        preferences.edit { putString(KEY_BACKUP_URI, uri.toString()) }
        _backupUri.value = uri
    }

    fun selectBackupFormats(selected: Set<BackupFormat>?) {
        _backupFormatsSelection.value = selected
    }

    fun saveBackupFormats(formats: Set<BackupFormat>) {
        // Only names are stored, so renaming an entry makes refresh drop it.
        preferences.edit { putStringSet(KEY_BACKUP_FORMATS, formats.map { it.name }.toSet()) }
        _backupFormats.value = formats
    }

    fun saveBackupLimit(limit: Int) {
        preferences.edit { putInt(KEY_BACKUP_LIMIT, limit) }
        _backupLimit.value = limit
    }

    companion object {
        /**
         * Public because BackupDataViewModel opens the same preferences file.
         */
        const val PREFERENCES = "settings"
        private const val KEY_BACKUP_URI = "backup_uri"
        private const val KEY_BACKUP_FORMATS = "backup_formats"
        private const val KEY_BACKUP_LIMIT = "backup_limit"
    }
}
