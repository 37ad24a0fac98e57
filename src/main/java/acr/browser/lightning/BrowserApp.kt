package acr.browser.lightning

import acr.browser.lightning.di.AppComponent
import acr.browser.lightning.di.DaggerAppComponent
import android.app.Application

/**
 * The application: loads the native library and builds the component that injects the screens.
 */
class BrowserApp : Application() {

    override fun onCreate() {
        super.onCreate()
        System.loadLibrary("native-lib")
        appComponent = DaggerAppComponent.factory().create(this)
    }

    companion object {
        private lateinit var appComponent: AppComponent

        fun getAppComponent(): AppComponent = appComponent
    }
}
