package org.tortatec.applistbackup

import androidx.lifecycle.ViewModelProvider

/**
 * AndroidViewModelFactory keeps the Application of the first test in a static field, while Robolectric
 * makes a new Application for each test: forgetting it gives each test's view models its own.
 */
fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}
