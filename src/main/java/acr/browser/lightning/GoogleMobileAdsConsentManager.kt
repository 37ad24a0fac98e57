/*
 * Wraps the User Messaging Platform consent flow in a singleton for the whole process. getInstance
 * creates one manager on its first call and returns that same manager afterwards. gatherConsent
 * first refreshes the consent status. Only if that refresh succeeds does it load and show the
 * consent form, and only when the platform says a form is needed. Either way, the outcome goes to
 * the one listener. canRequestAds and isPrivacyOptionsRequired read the consent state this flow
 * updates, so callers check them once the listener has fired.
 */
package acr.browser.lightning

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class GoogleMobileAdsConsentManager private constructor(context: Context) {
  private val consentInformation: ConsentInformation =
    UserMessagingPlatform.getConsentInformation(context)
  val canRequestAds: Boolean
    get() = consentInformation.canRequestAds()

  val isPrivacyOptionsRequired: Boolean
    get() =
      consentInformation.privacyOptionsRequirementStatus ==
        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

  fun interface OnConsentGatheringCompleteListener {
    fun consentGatheringComplete(error: FormError?)
  }

  fun gatherConsent(
    activity: Activity,
    onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener,
  ) {
    // Debug geography takes effect only on devices whose hashed ID is added here, so the EEA
    // consent path can be exercised on that test device.
    val debugSettings =
      ConsentDebugSettings.Builder(activity)
        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
        .addTestDeviceHashedId("CC2567A4179BEE231D837F718FFE8303")
        .build()

    val params =
      ConsentRequestParameters.Builder()
        .setConsentDebugSettings(debugSettings)
        .build()

    // Each path makes exactly one listener call. The success branch leaves that call to the form
    // callback, which passes the form error or null. The failure branch reports the update error
    // directly.
    consentInformation.requestConsentInfoUpdate(
      activity,
      params,
      {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
          onConsentGatheringCompleteListener.consentGatheringComplete(formError)
        }
      },
      { formError -> onConsentGatheringCompleteListener.consentGatheringComplete(formError) },
    )
  }

  fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
  }

  companion object {
    @Volatile private var instance: GoogleMobileAdsConsentManager? = null
    /**
     * Double-checked locking: once the instance is set, the volatile read skips the lock. The
     * second null check inside synchronized stops two racing threads from each building a manager.
     */
    fun getInstance(context: Context) =
      instance
        ?: synchronized(this) {
          instance ?: GoogleMobileAdsConsentManager(context).also { instance = it }
        }
  }
}
