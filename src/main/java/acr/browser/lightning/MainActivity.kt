/*
 * Builds and answers the main screen's options menu. Both handlers use the consent manager
 * singleton from the application context: the menu reads whether privacy options are required, and
 * a click on that item asks the manager to show the form.
 */
package acr.browser.lightning

import acr.browser.lightning.newsettings.NewSettingsActivity
import android.content.Intent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Where the splash and the settings lead. Its menu opens the settings, and the privacy options
 * form while the consent requires it.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // The requirement is read once per menu build, so a later change shows only when the menu
        // is created again.
        menu.findItem(R.id.action_privacy_settings).isVisible =
            GoogleMobileAdsConsentManager.getInstance(applicationContext).isPrivacyOptionsRequired
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(Intent(this, NewSettingsActivity::class.java))
            R.id.action_privacy_settings ->
                GoogleMobileAdsConsentManager.getInstance(applicationContext).showPrivacyOptionsForm(this) { formError ->
                    formError?.let { Log.d("TAG", "${it.errorCode}: ${it.message}") }
                }
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items report true, and any other item goes to the superclass.
        return true
    }
}
