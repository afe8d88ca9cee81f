/*
 * Stores which app data fields backups leave out, under its own key in the settings preferences
 * file. With no init block, backupExcludeData stays without a value until refresh is called.
 */
package org.tortatec.applistbackup.settings.data

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.tortatec.applistbackup.data.BackupAppInfo
import org.tortatec.applistbackup.settings.SettingsViewModel

class BackupDataViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences =
        application.getSharedPreferences(SettingsViewModel.PREFERENCES, Context.MODE_PRIVATE)

    /** The app data left out of backups. */
    private val _backupExcludeData = MutableLiveData<List<BackupAppInfo>>()
    val backupExcludeData: LiveData<List<BackupAppInfo>> = _backupExcludeData

    fun refresh() {
        // A missing key gives an empty set, so every field is included.
        val exclude = preferences.getStringSet(KEY_BACKUP_EXCLUDE_DATA, null).orEmpty()
        // The result follows BackupAppInfo declaration order, not the stored order, and unknown
        // names are dropped.
        _backupExcludeData.value = BackupAppInfo.entries.filter { it.name in exclude }
    }

    fun saveBackupExcludeData(exclude: List<BackupAppInfo>) {
        // Names go in as a set, so duplicates collapse on the next refresh while the LiveData
        // keeps the list as given.
        preferences.edit { putStringSet(KEY_BACKUP_EXCLUDE_DATA, exclude.map { it.name }.toSet()) }
        _backupExcludeData.value = exclude
    }

    private companion object {
        const val KEY_BACKUP_EXCLUDE_DATA = "backup_exclude_data"
    }
}
