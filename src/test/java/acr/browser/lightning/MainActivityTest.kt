/*
 * Checks that after consent is gathered the main menu shows the privacy options item, handles its
 * click, and starts NewSettingsActivity from the settings item.
 */
package acr.browser.lightning

import acr.browser.lightning.newsettings.NewSettingsActivity
import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun gatheredConsent_menuOffersSettingsAndPrivacyOptions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consentManager = GoogleMobileAdsConsentManager.getInstance(activity)
        val events = mutableListOf<String>()
        consentManager.gatherConsent(activity) { error -> events.add("gathered $error") }
        // The consent stub posts its update to the main looper, so idling runs it before
        // canRequestAds is checked.
        shadowOf(getMainLooper()).idle()
        assertTrue(consentManager.canRequestAds)
        consentManager.showPrivacyOptionsForm(activity) { error -> events.add("dismissed $error") }
        // The privacy form stub closes synchronously, so its null-error callback has already run.
        assertEquals(listOf("gathered null", "dismissed null"), events)

        val menu = RoboMenu(activity)
        // The menu is built after consent was gathered, since onCreateOptionsMenu reads the
        // requirement at that moment.
        activity.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.action_privacy_settings).isVisible)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_privacy_settings))
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(NewSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
