/*
 * The file formats a backup can be written in, stored in preferences by entry name.
 */
package org.tortatec.applistbackup.data

enum class BackupFormat { HTML, MARKDOWN }
