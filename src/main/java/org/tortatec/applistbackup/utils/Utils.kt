/*
 * String helpers for paths.
 */
package org.tortatec.applistbackup.utils

object Utils {
    /**
     * Only one slash goes: "//a" becomes "/a".
     */
    fun clearPrefixSlash(path: String): String = path.removePrefix("/")
}
