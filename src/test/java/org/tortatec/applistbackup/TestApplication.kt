package org.tortatec.applistbackup

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * The Application of every test (robolectric.properties). AndroidViewModelFactory keeps the first
 * Application that it is given in a static field, while Robolectric makes a new one for each test:
 * forgetting it gives each test's view models the preferences of their own test.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
