/*
 * Shows the preference screen inflated from preference_new_settings. Every time the fragment
 * resumes, it loads each switch from UserPreferences and attaches a listener that writes the new
 * value straight back. The proxy switch also sends local start or stop broadcasts, and stealth
 * mode sets a whole group of privacy settings at once. A tap on the download row is handed to the
 * host activity through ShowDialogListener, and the activity later reports the chosen path via
 * updateDownloadDirectory. The search row opens a single-choice dialog over the provider's engines
 * and stores the pick as a 1-based choice.
 */
package acr.browser.lightning.newsettings

import acr.browser.lightning.BrowserApp
import acr.browser.lightning.R
import acr.browser.lightning.preference.UserPreferences
import acr.browser.lightning.search.SearchEngineProvider
import acr.browser.lightning.search.engine.BaseSearchEngine
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.MaterialDialog
import javax.inject.Inject

class NewSettingsFragment : PreferenceFragmentCompat() {
    @Inject  lateinit var userPreferences: UserPreferences
    @Inject  lateinit var searchEngineProvider: SearchEngineProvider
    private lateinit var download: Preference
    /**
     * Set in onAttach only when the host implements ShowDialogListener. It stays null otherwise,
     * and download taps then do nothing.
     */
    var showDialogListener: ShowDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection happens here, ahead of onResume, which reads both injected fields.
        BrowserApp.getAppComponent().inject(this)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ShowDialogListener) {
            showDialogListener = context
        }
    }
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_new_settings, rootKey);
    }

    override fun onResume() {
        super.onResume()


        // All setup runs in onResume, so switch states are re-read from UserPreferences each time
        // the screen returns and the listeners are attached again. Each !! requires its key to
        // exist in the preference XML.
        val proxyPreference: SwitchPreferenceCompat = findPreference("proxy")!!
        proxyPreference.isChecked = userPreferences.proxyStatus
        proxyPreference.setOnPreferenceChangeListener(fun(
            _: Preference,
            newValue: Any
        ): Boolean {
            val status = newValue as Boolean
            userPreferences.proxyStatus = status
            if (status) {

                // These are local broadcasts, so only receivers registered with
                // LocalBroadcastManager for these action strings get them.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("startVpnIntent"))
            } else {
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("stopVpnIntent"))
            }
            // Returning true lets the switch keep its new state.
            return true
        })

        val stealthModePreference: SwitchPreferenceCompat = findPreference("stealth_mode")!!
        stealthModePreference.isChecked = userPreferences.stealthMode
        stealthModePreference.setOnPreferenceChangeListener(fun(
            _: Preference,
            newValue: Any
        ): Boolean {
            val status = newValue as Boolean
            userPreferences.stealthMode = status
//Private tab settings
            userPreferences.blockThirdPartyCookiesEnabled = status
            userPreferences.clearCacheExit = status
            userPreferences.clearHistoryExitEnabled = status
            userPreferences.clearCookiesExitEnabled = status
            userPreferences.clearWebStorageExitEnabled = status
            userPreferences.savePasswordsEnabled=!status

            return true
        })

        val adBlockPref: SwitchPreferenceCompat = findPreference("cb_ads")!!
        adBlockPref.isChecked = userPreferences.adBlockEnabled
        adBlockPref.setOnPreferenceChangeListener(fun(_: Preference, newValue: Any): Boolean {
            val status = newValue as Boolean
            userPreferences.adBlockEnabled = status
            return true
        })

        val imageBlockPref: SwitchPreferenceCompat = findPreference("cb_images")!!
        imageBlockPref.isChecked = userPreferences.blockImagesEnabled
        imageBlockPref.setOnPreferenceChangeListener(fun(_: Preference, newValue: Any): Boolean {
            val status = newValue as Boolean
            userPreferences.blockImagesEnabled = status
            return true
        })

        val javascriptPref: SwitchPreferenceCompat = findPreference("cb_javascript")!!
        javascriptPref.isChecked = userPreferences.javaScriptEnabled
        javascriptPref.setOnPreferenceChangeListener(fun(_: Preference, newValue: Any): Boolean {
            val status = newValue as Boolean
            userPreferences.javaScriptEnabled = status
            return true
        })

        download = findPreference("download")!!
        // Shows the stored path; updateDownloadDirectory refreshes it after a new folder is
        // picked.
        download.summary=userPreferences.downloadDirectory
        download.setOnPreferenceClickListener {
            // The host activity handles the permission request and the folder chooser.
            showDialogListener?.onClicked()
            true
        }

        val search: Preference? = findPreference("search")
        val allSearch = searchEngineProvider.provideAllSearchEngines()
        // searchChoice is 1-based while the list is 0-based: a choice of 1 reads index 0. A choice
        // of 0, or one larger than the list size, throws.
        val searchEngineTitle = allSearch.get(userPreferences.searchChoice -1).titleRes

        Log.d(TAG,"summary "+(userPreferences.searchChoice -1).toString())
        // The Int overload resolves titleRes as a string resource.
        search!!.setSummary(searchEngineTitle)
        search.setOnPreferenceClickListener {
            showSearchDialog(search);
            true
        }

        val versionPref: Preference = findPreference("pref_version")!!
        versionPref.summary = "8.0"

    }

    private fun getSuggestionFromText(suggest:Int): String? {
        val text: String?
        when (suggest) {
            0 -> text=getString(R.string.powered_by_google);
            1 -> text=getString(R.string.powered_by_duck);
            2 -> text=getString(R.string.powered_by_baidu);
            3 -> text=getString(R.string.powered_by_naver);
            4 -> text=getString(R.string.search_suggestions_off);
            else -> text=getString(R.string.powered_by_google);
        }
        return text;
    }

    private fun showSuggestionsChoice(suggestionsPreference: Preference) {
        MaterialDialog.Builder(requireContext()).title("Search Suggestion")
            .items(R.array.suggestions).itemsCallbackSingleChoice(userPreferences.searchSuggestionChoice, object :
                MaterialDialog.ListCallbackSingleChoice {
                override fun onSelection(
                    dialog: MaterialDialog?,
                    view: View?,
                    which: Int,
                    text: CharSequence?
                ): Boolean {
                    Log.d(TAG,"onSelection: "+which+" "+text)
                    userPreferences.searchSuggestionChoice = which
                    suggestionsPreference.setSummary(text)
                    return true
                }

            }).show();
    }

    private fun showSearchDialog(search: Preference?) {
        // Converts the stored 1-based choice into the dialog's preselected index: a stored 2
        // preselects the second item.
        val selected = userPreferences.searchChoice-1;
        Log.d(TAG,"selected "+ selected)
        MaterialDialog.Builder(requireContext()).title("Search Engine")
            .items(toStringArray(searchEngineProvider.provideAllSearchEngines()))
            .itemsCallbackSingleChoice(selected, object : MaterialDialog.ListCallbackSingleChoice {
                override fun onSelection(
                    dialog: MaterialDialog?,
                    view: View?,
                    which: Int,
                    text: CharSequence?
                ): Boolean {
                    Log.d(TAG,"onSelection: "+(which)+1+" "+text)
                    // Stored back as 1-based: picking the third item (which = 2) stores 3,
                    // matching the offset used when onResume reads it.
                    userPreferences.searchChoice = (which)+1
                    // The dialog item's text is the engine title from toStringArray, so it matches
                    // the summary onResume sets.
                    search!!.setSummary(text)
                    return true
                }

            }).show();
    }

    /**
     * Titles keep the provider's order, so a dialog index equals the list index used when onResume
     * reads searchChoice.
     */
    private fun toStringArray(baseSearchEngines: List<BaseSearchEngine>): List<String?> {
        val stringArray = ArrayList<String?>();
        for (baseSearchEngine in baseSearchEngines){
            stringArray.add(getString(baseSearchEngine.titleRes));
        }

        return stringArray;
    }


    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Called by the host activity after a folder is picked. download is assigned in onResume, so
     * calling this before the first onResume throws UninitializedPropertyAccessException.
     */
    fun updateDownloadDirectory(downloadDirectory: String) {
        download.summary=downloadDirectory
    }

    private fun showDownloadDialog(){

    }

    companion object{
        private val TAG = "SETTING_"
        private  val STORAGE_PERMISSION_RC = 1244
    }

}
