/*
 * Runs SplashActivity against a local HttpServer on the port of the native update URL; its handler
 * records each request path and answers with the body stored for that path. Tests set bodies and
 * the stub switches (WebView proxy override, filled ad ids, consent update error) before
 * launching. They poll the main looper until an expected request or started activity appears, then
 * check recorded paths, stored proxy preferences, texts, dialogs and toasts. stopServer resets the
 * switches that outlive a test instance.
 */
package acr.browser.lightning

import acr.browser.lightning.preference.UserPreferences
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The splash chain against an in-process server on the port of the native server URL.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Only the paths are kept, because the one server listens on the update URL's port; the tests
     * expect the SSL and HTTP list URLs to reach it too.
     */
    private val update = URI(NativeCaller.updateStatusUrl()).path
    private val ssl = URI(NativeCaller.proxySsl()).path
    private val http = URI(NativeCaller.proxyHttp()).path
    private val httpEntry = """[{"server": "h", "port": "8080", "password": "p", "username": "u"}]"""
    /** Response body by path; a path without one answers 500. */
    private val bodies = mutableMapOf<String, String>()
    /**
     * Synchronized, since the handler adds from the server's thread while the test thread reads.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private val server = HttpServer.create(InetSocketAddress(URI(NativeCaller.updateStatusUrl()).port), 0)
    private val application = RuntimeEnvironment.getApplication()
    private val preferences = UserPreferences(application)

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            val body = bodies[exchange.requestURI.path]?.toByteArray()
            // A length of -1 tells HttpServer that the 500 reply has no body.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        // These stub switches and the consent info are statics or single objects shared across
        // tests, unlike bodies and requests, so each is reset here.
        ShadowWebViewFeature.proxyOverride = false
        com.facebook.ads.InterstitialAd.filledPlacementId = null
        com.google.android.gms.ads.interstitial.InterstitialAd.filledAdUnitId = null
        UserMessagingPlatform.getConsentInformation(application).updateError = null
    }

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** Runs the main looper, with its clock stopped, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails after ten seconds of real time; the sleep leaves the server thread time to
            // reply between idles.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
    }

    private fun text(activity: SplashActivity) = activity.findViewById<TextView>(R.id.textView1)!!.text.toString()

    private fun awaitMainActivity() = waitUntil {
        // Each read pops one started intent, so any intent started before MainActivity is consumed
        // while polling.
        shadowOf(application).nextStartedActivity?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun noUpdate_storesHttpProxyEntryAfterTwoSecondsAndOpensMainActivity() {
        bodies[update] = """[{"status_6": "0"}]"""
        bodies[http] = httpEntry
        preferences.proxyStatus = true
        val activity = launch()
        assertEquals("Loading…", text(activity))
        assertFalse(preferences.proxyStatus)
        waitUntil { update in requests }
        // With the looper clock stopped, the HTTP list is still not requested 300 ms after the
        // update reply; only the two seconds passed by idleFor release the fetch.
        Thread.sleep(300)
        shadowOf(getMainLooper()).idle()
        assertFalse(http in requests)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        awaitMainActivity()
        assertEquals(listOf(update, http), requests)
        // The entry's port string becomes Int 8080, and proxyStatus, cleared at launch, is set
        // again after storing.
        assertEquals(listOf("h", 8080, "p", "u", true), with(preferences) {
            listOf(proxyHost, proxyPort, proxyPassword, proxyUsername, proxyStatus)
        })
        assertEquals("Loading…", text(activity))
    }

    @Test
    fun consentUpdateFailing_opensMainActivityWithoutServerRequests() {
        UserMessagingPlatform.getConsentInformation(application).updateError = FormError(2, "no network")
        launch()
        awaitMainActivity()
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun sslList_storesEntryWithNativeUsername() {
        // With PROXY_OVERRIDE supported the SSL list is used; its entry has no username, so the
        // stored one comes from NativeCaller.
        ShadowWebViewFeature.proxyOverride = true
        bodies[ssl] = """[{"server": "s", "port": "443", "password": "q"}]"""
        launch()
        awaitMainActivity()
        assertEquals(listOf("s", 443, "q", NativeCaller.proxyUsername(), true), with(preferences) {
            listOf(proxyHost, proxyPort, proxyPassword, proxyUsername, proxyStatus)
        })
    }

    @Test
    fun filledInterstitial_isShownAndDismissalOpensMainActivity() {
        bodies[http] = httpEntry
        // The stub fills only a load whose placement id equals this value, so it matches the id
        // the splash screen requests.
        com.facebook.ads.InterstitialAd.filledPlacementId = "YOUR_PLACEMENT_ID"
        val facebook = launch()
        awaitMainActivity()
        assertEquals("Loaded", text(facebook))

        com.facebook.ads.InterstitialAd.filledPlacementId = null
        val admob = launch()
        // This is set after launch but before the looper runs, which works because the stub
        // compares ids only inside its posted task.
        com.google.android.gms.ads.interstitial.InterstitialAd.filledAdUnitId = admob.admobInterstitial()
        awaitMainActivity()
        assertEquals("Loaded", text(admob))
    }

    @Test
    fun updateAvailable_dialogUpdateOpensUrlAndExitFinishes() {
        bodies[update] = """[{"status_6": "1", "rx_digital_update_6": "http://localhost/app"}]"""
        // Each button gets a fresh launch against the same update reply.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val activity = launch()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Update Available !", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(button).performClick()
            shadowOf(getMainLooper()).idle()
            assertTrue(activity.isFinishing)
            val started = shadowOf(application).nextStartedActivity
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("http://localhost/app", started.dataString)
            } else {
                assertNull(started)
            }
        }
        // Three seconds of looper time start nothing, so after either button no delayed step goes
        // on to MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(application).nextStartedActivity)
        assertEquals(listOf(update, update), requests)
    }

    @Test
    fun updateRequestFailingOrUnreadable_fetchesProxyListAtOnce() {
        bodies[http] = httpEntry
        // A null body leaves the update path without a reply, so it answers 500; "[]" is a reply
        // with no entry. Either way the list request follows with the clock stopped, without the
        // two-second wait.
        for (body in listOf(null, "[]")) {
            body?.let { bodies[update] = it }
            requests.clear()
            launch()
            waitUntil { http in requests }
            assertEquals(listOf(update, http), requests)
        }
    }

    @Test
    fun proxyServerFailing_fourRequestsThenMainActivity() {
        for (sslList in listOf(false, true)) {
            ShadowWebViewFeature.proxyOverride = sslList
            requests.clear()
            launch()
            awaitMainActivity()
            // The list in use is requested four times before MainActivity opens, and only the SSL
            // path leaves a failure toast.
            assertEquals(4, requests.count { it == if (sslList) ssl else http })
            assertEquals(if (sslList) "Proxy Connection Failed!" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun unusableProxyEntry_opensMainActivity() {
        val lists = mapOf(
            http to "[]",
            ssl to """[{"server": "s", "port": "none", "password": "q"}]""",
        )
        for ((path, body) in lists) {
            ShadowWebViewFeature.proxyOverride = path == ssl
            bodies[path] = body
            launch()
            awaitMainActivity()
        }
    }
}
