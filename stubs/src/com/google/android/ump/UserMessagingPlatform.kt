/*
 * Stand-in for the User Messaging Platform (not served here, and an ad service's consent SDK): only
 * the members that the app calls. The consent info update succeeds with no network (unless a test's
 * own call sets updateError), no consent form is needed, and ads may then be requested. Privacy
 * options are required when the request's debug geography is the EEA; the privacy options form
 * closes at once.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentDebugSettings private constructor(val debugGeography: Int) {
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

        fun setDebugGeography(debugGeography: Int) = apply { this.debugGeography = debugGeography }

        fun addTestDeviceHashedId(hashedId: String) = this

        fun build() = ConsentDebugSettings(debugGeography)
    }
}

class ConsentRequestParameters private constructor(val consentDebugSettings: ConsentDebugSettings?) {
    class Builder {
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { consentDebugSettings = settings }

        fun build() = ConsentRequestParameters(consentDebugSettings)
    }
}

class ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    private var updated = false
    /** Set by a test: consent is unknown again, and updates fail with it, as on a first launch with no network. */
    var updateError: FormError? = null
        set(value) {
            field = value
            updated = false
        }
    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
        private set

    fun canRequestAds() = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        val eea = params.consentDebugSettings?.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
        Handler(Looper.getMainLooper()).post {
            updateError?.let {
                return@post onFailure.onConsentInfoUpdateFailure(it)
            }
            privacyOptionsRequirementStatus =
                if (eea) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED
            updated = true
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
