package org.tortatec.applistbackup

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import org.tortatec.applistbackup.utils.Utils

object BackupService {
    /**
     * The backup destination as a person reads it: "Internal Storage/Documents/Backups" for the tree
     * "primary:Documents/Backups", "1234-ABCD/Music" for a tree on another volume, and the path under
     * external storage for a `file:` Uri, as the TV folder picker labels it.
     */
    fun getReadablePathFromUri(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        val internalStorage = context.getString(R.string.internal_storage)
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val root = Environment.getExternalStorageDirectory().path
            return "$internalStorage/${Utils.clearPrefixSlash(uri.path.orEmpty().removePrefix(root))}".removeSuffix("/")
        }
        val documentId = DocumentsContract.getTreeDocumentId(uri)
        val volume = documentId.substringBefore(':')
        return "${if (volume == "primary") internalStorage else volume}/${documentId.substringAfter(':', "")}"
            .removeSuffix("/")
    }
}
