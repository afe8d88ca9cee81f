/*
 * Puts the settings screen into the activity's content view when the activity first starts, and
 * adds nothing when it is recreated.
 */
package org.tortatec.applistbackup

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import org.tortatec.applistbackup.settings.SettingsFragment

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the fragment manager is restoring the SettingsFragment it already
        // holds, so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit { add(android.R.id.content, SettingsFragment()) }
        }
    }
}
