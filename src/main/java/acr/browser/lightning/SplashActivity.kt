/*
 * Runs a startup chain before handing off to MainActivity. onCreate asks for ad consent, and once
 * ads may be requested, initializeMobileAdsSdk starts the ads SDK and fetches an update status.
 * That status either shows a blocking update dialog or moves on to loadProxy. loadProxy picks the
 * SSL or HTTP proxy list by WebView proxy-override support and stores a random entry in
 * userPreferences. loadFan then shows an Audience Network interstitial and falls back to an AdMob
 * interstitial on error, and most failure paths end in toMainActivity.
 */
package acr.browser.lightning

import acr.browser.lightning.preference.UserPreferences
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewFeature
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import org.json.JSONObject

@Suppress("DEPRECATION")
class SplashActivity : AppCompatActivity() {

    private lateinit var googleMobileAdsConsentManager : GoogleMobileAdsConsentManager
    /**
     * Created in onCreate; it holds the delayed loadProxy call, and onDestroy clears whatever is
     * still queued on it.
     */
    private var mDelayHandler: Handler? = null
    private lateinit var requestQueue: RequestQueue
    var mInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null
    private lateinit var fInterstitialAd: com.facebook.ads.InterstitialAd
    private var textView: TextView? = null
    /**
     * Counts proxy list fetch failures. loadSsl and loadHttp share this one counter, so failures
     * of either kind add to the same limit.
     */
    var retry: Int = 0
    /**
     * Lets the chain start only once, even though both the consent callback and the direct check
     * in onCreate may reach initializeMobileAdsSdk.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private val SPLASH_DELAY = 300L
    @Inject
    lateinit var userPreferences: UserPreferences

    /**
     * Implemented in native code.
     */
    external fun admobInterstitial(): String

    /**
     * Skips navigation when the activity is already finishing, so a late run cannot start
     * MainActivity from a closing splash.
     */
    internal val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
            toMainActivity()
        }
    }

    /**
     * Every exit from the chain comes through here. finish removes the splash from the back stack,
     * so Back does not return to it.
     */
    fun toMainActivity() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrowserApp.getAppComponent().inject(this)
        setContentView(R.layout.activity_splash)
        requestQueue = Volley.newRequestQueue(applicationContext)
        textView = findViewById(R.id.textView1)
        textView!!.text = getString(R.string.splash_loading)
        // Above API 23 the stored proxy flag is reset on every start. The proxy is switched on
        // again only if a list fetch below succeeds.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            userPreferences.proxyStatus = false

        mDelayHandler = Handler()
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        // This callback can arrive after the check at the end of onCreate. If both see
        // canRequestAds true, the guard in initializeMobileAdsSdk keeps the chain from running
        // twice.
        googleMobileAdsConsentManager.gatherConsent(
            this
        ) { consentError ->
            consentError?.let {
                // Google Mobile Ads SDK isn't ready to start loading ads.
                Log.d("TAG", "${consentError.errorCode}: ${consentError.message}")
            }

            // Check if Mobile Ads SDK is ready to start loading ads now; without consent the chain
            // can't run, so MainActivity opens.
            if (googleMobileAdsConsentManager.canRequestAds) {
                initializeMobileAdsSdk()
            } else {
                toMainActivity()
            }

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
                // Regenerate the options menu.
                invalidateOptionsMenu()
            }
        }

        // Check if Mobile Ads SDK is ready to start loading ads now
        if (googleMobileAdsConsentManager.canRequestAds) {
            initializeMobileAdsSdk()
        }
        
    }

    private fun initializeMobileAdsSdk() {
        // getAndSet returns the previous value. The first caller sees false and goes on, while
        // every later caller sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) {}

        // Expects a JSON array whose first object carries the update flag. A value of "1" stops
        // the chain at the update dialog; any other value waits 2000 ms and then loads the proxy.
        val request = JsonArrayRequest(Request.Method.GET, NativeCaller.updateStatusUrl(), null, { response ->
            try {
                val updateStatus: JSONObject = response.getJSONObject(0)
                /* check update*/
                if (updateStatus.getString("status_6") == "1"){
                    val url = updateStatus.getString("rx_digital_update_6")
                    showUpdateDialog(url)
                }else {
                    mDelayHandler!!.postDelayed({
                        loadProxy()
                    }, 2000)
                }

            } catch (e: Exception) {
                // An empty array, a missing field or a non-string value lands here, and the chain
                // goes on without the update check.
                loadProxy()
                Log.d("Reformatika", "Error ngab " + e)
            }
        }, { error ->
            Log.i("SERVER_", error.toString())
            // A network failure also skips the update check, so the chain goes on to the proxy
            // step.
            loadProxy()
        })
        requestQueue.add(request)
    }

    private fun loadProxy() {
        // Proxy override support picks the list: the SSL list when the WebView can route through a
        // proxy, the HTTP list otherwise.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            loadSsl()
        }else
            loadHttp()
    }


    private fun loadSsl() {
        val request = JsonArrayRequest(Request.Method.GET, NativeCaller.proxySsl(), null, { response ->
            try {
                // A random entry is picked from the list. An empty array makes nextInt(0) throw;
                // the catch logs it and opens MainActivity.
                val proxy: JSONObject = response.getJSONObject(Random().nextInt(response.length()))
                userPreferences.proxyHost = proxy.getString("server")
                // toInt throws on a port that is not numeric, and the catch then opens
                // MainActivity directly.
                userPreferences.proxyPort = proxy.getString("port").toInt()
                userPreferences.proxyPassword = proxy.getString("password")
                // Unlike loadHttp, the username here comes from NativeCaller rather than from the
                // list entry.
                userPreferences.proxyUsername  = NativeCaller.proxyUsername()
                userPreferences.proxyStatus = true
                loadFan()
            } catch (e: Exception) {
                Log.d("Reformatika", "Error ngab " + e)
                toMainActivity()
            }
        }, { error ->
            Log.i("SERVER_", error.toString())
            // retry starts at 0 and goes up before each refetch. Values 0, 1 and 2 pass the check,
            // giving three refetches; the fourth failure, at retry 3, gives up. loadProxy makes
            // the same list choice each time.
            if (retry <= 2) {
                retry++
                loadProxy()
                Log.d("RETRY_", "loadProxy: $retry")
            }else{
                Toast.makeText(this, "Proxy Connection Failed!", Toast.LENGTH_LONG).show()
                toMainActivity()
            }
        })
        requestQueue.add(request)
    }


    private fun loadHttp() {
        val request = JsonArrayRequest(Request.Method.GET, NativeCaller.proxyHttp(), null, { response ->
            try {
                val proxy: JSONObject = response.getJSONObject(Random().nextInt(response.length()))

                userPreferences.proxyHost = proxy.getString("server")
                userPreferences.proxyPort = proxy.getString("port").toInt()
                userPreferences.proxyPassword = proxy.getString("password")
                userPreferences.proxyUsername  = proxy.getString("username")
                userPreferences.proxyStatus = true

                loadFan()

            } catch (e: Exception) {
                Log.d("Reformatika", "Error ngab " + e)
                toMainActivity()
            }
        }, { error ->
            Log.i("SERVER_", error.toString())
            // Same limit as loadSsl, but giving up here opens MainActivity without a toast.
            if (retry <= 2) {
                retry++
                loadProxy()
                Log.d("RETRY_", "loadProxy: $retry")
            }else{
                toMainActivity()
            }
        })
        requestQueue.add(request)
    }

    private fun showUpdateDialog(url: String) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@SplashActivity)
        alertDialog.setTitle("Update Available !")
        alertDialog.setMessage("Pembaruan aplikasi telah tersedia.\n" +
                "Update sekarang")
        // The dialog cannot be cancelled, so the user must choose. Update opens the link and Exit
        // closes the app, and both finish the splash without opening MainActivity.
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("Update"
        ) { dialog, which ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        }
        alertDialog.setNegativeButton("Exit"
        ) { _, _ ->
            finish()
        }
        alertDialog.show()
    }

    private fun loadInterstitialAdmob() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        // The ad unit ID comes from the native method. This is the fallback after an Audience
        // Network error, and a load failure here goes straight to MainActivity.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, admobInterstitial(), adRequest, object : InterstitialAdLoadCallback() {

            override fun onAdFailedToLoad(adError: LoadAdError) {
                toMainActivity()
                Log.d("TAG", "The interstitial ad was failed to load.")
                mInterstitialAd = null

            }

            override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                mInterstitialAd = interstitialAd
                textView!!.text = getString(R.string.splash_loaded)
                if (mInterstitialAd != null){
                    // Dismissal and a failure to show both clear the reference and continue to
                    // MainActivity, so the splash ends after the ad either way.
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            mInterstitialAd = null
                            toMainActivity()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                            mInterstitialAd = null
                            toMainActivity()
                        }
                    }
                    mInterstitialAd?.show(this@SplashActivity)
                }



            }
        })

    }

    private fun loadFan() {
        // A new ad object is built on each call and replaces the field.
        fInterstitialAd = com.facebook.ads.InterstitialAd(this,
            "YOUR_PLACEMENT_ID")

        val fInterstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDisplayed: ")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDismissed: ")
                toMainActivity()
            }

            // Any error reported here hands over to AdMob rather than ending the splash.
            override fun onError(ad: Ad, adError: AdError) {
                Log.d("FAN_", "onError: " + adError.errorMessage)
                loadInterstitialAdmob()
            }

            // The ad is shown as soon as it loads. MainActivity opens only once the ad is
            // dismissed.
            override fun onAdLoaded(ad: Ad) {
                Log.d("FAN_", "onAdLoaded: ")
                textView!!.text = getString(R.string.splash_loaded)
                fInterstitialAd.show()

            }

            override fun onAdClicked(ad: Ad) {
                Log.d("FAN_", "onAdClicked: ")
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("FAN_", "onLoggingImpression: ")
            }
        }

        val loadAdConfig: com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig =
            fInterstitialAd.buildLoadAdConfig()
                .withAdListener(fInterstitialAdListener)
                .build()
        fInterstitialAd.loadAd(loadAdConfig)
    }

    override fun onDestroy() {
        if (mDelayHandler != null) {
            // Drops any pending mRunnable or proxy fetch so it cannot fire after destruction.
            mDelayHandler!!.removeCallbacksAndMessages(null)
        }
        // Stops the queue's dispatchers so requests still waiting are not processed after the
        // activity is gone.
        requestQueue.stop()
        super.onDestroy()
    }

}
