package org.tortatec.applistbackup.data

import android.content.Context
import org.tortatec.applistbackup.R

/**
 * The app data that a backup can hold for each app.
 */
enum class BackupAppInfo(private val titleResource: Int) {
    PACKAGE_NAME(R.string.app_info_package_name),
    VERSION(R.string.app_info_version),
    INSTALL_DATE(R.string.app_info_install_date),
    UPDATE_DATE(R.string.app_info_update_date);

    fun title(context: Context): String = context.getString(titleResource)
}
