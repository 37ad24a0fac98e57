/*
 * Dagger singleton component. Its factory binds the Context that injected constructors such as
 * UserPreferences take, and the inject methods fill the fields of the splash screen and of the
 * settings activity and fragment.
 */
package acr.browser.lightning.di

import acr.browser.lightning.SplashActivity
import acr.browser.lightning.newsettings.NewSettingsActivity
import acr.browser.lightning.newsettings.NewSettingsFragment
import android.content.Context
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component
interface AppComponent {

    fun inject(activity: SplashActivity)

    fun inject(activity: NewSettingsActivity)

    fun inject(fragment: NewSettingsFragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}
