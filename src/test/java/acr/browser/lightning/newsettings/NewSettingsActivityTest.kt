/*
 * Robolectric tests of the settings screen. Each test launches NewSettingsActivity, reaches
 * preferences of the NewSettingsFragment in the settings container by key, and acts on them. It
 * then checks the values stored through a separate UserPreferences over the same SharedPreferences
 * file.
 */
package acr.browser.lightning.newsettings

import acr.browser.lightning.MainActivity
import acr.browser.lightning.R
import acr.browser.lightning.preference.UserPreferences
import android.Manifest.permission
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper.getMainLooper
import androidx.appcompat.app.ActionBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewSettingsActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private val preferences = UserPreferences(application)

    private fun launch() = Robolectric.buildActivity(NewSettingsActivity::class.java).setup().get()

    /**
     * Finds the fragment in R.id.settings_container and the preference by key; the cast fails if
     * the fragment is missing, and the !! fails if the key is unknown.
     */
    private fun <T : Preference> NewSettingsActivity.preference(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settings_container) as NewSettingsFragment).findPreference(key)!!

    @Test
    fun open_fillsPreferencesFromUserPreferences() {
        preferences.proxyStatus = true
        preferences.javaScriptEnabled = false
        preferences.downloadDirectory = "/downloads"
        preferences.searchChoice = 2
        val activity = launch()
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val switches = listOf("proxy", "stealth_mode", "cb_ads", "cb_images", "cb_javascript")
            .map { activity.preference<SwitchPreferenceCompat>(it).isChecked }
        // Only proxy was set to true; javaScriptEnabled false shows as an unchecked cb_javascript,
        // and the other keys keep their false defaults.
        assertEquals(listOf(true, false, false, false, false), switches)
        val summaries = listOf("download", "search", "pref_version").map { activity.preference<Preference>(it).summary }
        // searchChoice 2 shows the second engine, DuckDuckGo, since choices count from 1.
        assertEquals(listOf("/downloads", "DuckDuckGo", "8.0"), summaries)
    }

    @Test
    fun proxySwitch_storesStatusAndBroadcasts() {
        val actions = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.action!!)
            }
        }
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(receiver, IntentFilter("startVpnIntent").apply { addAction("stopVpnIntent") })
        val proxy = launch().preference<SwitchPreferenceCompat>("proxy")
        proxy.performClick()
        assertTrue(preferences.proxyStatus)
        proxy.performClick()
        assertFalse(preferences.proxyStatus)
        // LocalBroadcastManager delivers through the main looper, so the actions appear only after
        // idling.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("startVpnIntent", "stopVpnIntent"), actions)
    }

    @Test
    fun switches_storeTheirSettings() {
        val activity = launch()
        // From the defaults, four clicks yield ten changed values. The last three match cb_ads,
        // cb_images and cb_javascript, so the first seven, with savePasswords going false among
        // them, follow the stealth switch.
        listOf("stealth_mode", "cb_ads", "cb_images", "cb_javascript").forEach { activity.preference<Preference>(it).performClick() }
        val stored = with(preferences) {
            listOf(stealthMode, blockThirdPartyCookiesEnabled, clearCacheExit, clearHistoryExitEnabled, clearCookiesExitEnabled,
                clearWebStorageExitEnabled, savePasswordsEnabled, adBlockEnabled, blockImagesEnabled, javaScriptEnabled)
        }
        assertEquals(listOf(true, true, true, true, true, true, false, true, true, false), stored)
    }

    @Test
    fun downloadRow_asksPermissionThenStoresChosenFolder() {
        val activity = launch()
        val download = activity.preference<Preference>("download")
        download.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The permission result is passed by hand with the request's own code, first denied, then
        // granted once Robolectric grants the permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You can't change download directory for Android 13 and above.", ShadowToast.getTextOfLatestToast())

        shadowOf(application).grantPermissions(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A second of looper time lets the chooser dialog fragment be shown before it is looked
        // up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<FolderChooserDialog>().single()
        (chooser.dialog as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val folder = Environment.getExternalStorageDirectory().absolutePath
        assertEquals(folder, preferences.downloadDirectory)
        assertEquals(folder, download.summary)
    }

    @Test
    fun searchRow_listsEnginesAndStoresChoice() {
        // searchChoice 3 selects the third engine, shown as Baidu and preselected at index 2.
        preferences.searchChoice = 3
        val search = launch().preference<Preference>("search")
        assertEquals("Baidu", search.summary)
        search.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(listOf("Google", "DuckDuckGo", "Baidu", "Naver"), dialog.items!!.map { it.toString() })
        assertEquals(2, dialog.selectedIndex)
        // Idling lays out the dialog's RecyclerView so the view holder at position 0 exists.
        shadowOf(getMainLooper()).idle()
        dialog.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Position 0 is stored as 1, keeping the 1-based numbering.
        assertEquals(1, preferences.searchChoice)
        assertEquals("Google", search.summary)
    }

    @Test
    fun backAndUp_closeAndOpenUnlockedMainActivity() {
        // Runs the same checks for back and for the home (Up) menu item.
        for (leave in listOf<(NewSettingsActivity) -> Unit>({ it.onBackPressed() }, { shadowOf(it).clickMenuItem(android.R.id.home) })) {
            val activity = launch()
            leave(activity)
            assertTrue(activity.isFinishing)
            val started = shadowOf(application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // The default true in getBooleanExtra means this passes only if the intent carries
            // locked set to false.
            assertFalse(started.getBooleanExtra("locked", true))
        }
    }
}
