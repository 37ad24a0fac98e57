/*
 * Keeps the user's settings in the private SharedPreferences file "settings" through delegated
 * properties. Each Pref delegate keys by the Kotlin property name, reads the stored value or its
 * default, and writes through an editor that is applied.
 */
package acr.browser.lightning.preference

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The user's settings, each kept in SharedPreferences under its property's name.
 */
@Singleton
class UserPreferences @Inject constructor(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var proxyStatus by Pref(false)
    var proxyHost by Pref("")
    var proxyPort by Pref(0)
    var proxyUsername by Pref("")
    var proxyPassword by Pref("")
    var stealthMode by Pref(false)
    var blockThirdPartyCookiesEnabled by Pref(false)
    var clearCacheExit by Pref(false)
    var clearHistoryExitEnabled by Pref(false)
    var clearCookiesExitEnabled by Pref(false)
    var clearWebStorageExitEnabled by Pref(false)
    var savePasswordsEnabled by Pref(true)
    var adBlockEnabled by Pref(false)
    var blockImagesEnabled by Pref(false)
    var javaScriptEnabled by Pref(true)
    /**
     * The default is computed once, when this object is built, from the public Downloads
     * directory.
     */
    var downloadDirectory by Pref(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
    )
    /**
     * Position in SearchEngineProvider's list counted from 1, so the default 1 is Google.
     */
    var searchChoice by Pref(1)
    var searchSuggestionChoice by Pref(0)

    private inner class Pref<T>(private val defaultValue: T) : ReadWriteProperty<Any, T> {

        // A missing key gives null and so the default; for example, an unset proxyPort reads 0.
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T =
            preferences.all[property.name] as T? ?: defaultValue

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val editor = preferences.edit()
            // T must be Boolean, Int or String, because any other value reaches the String cast.
            when (value) {
                is Boolean -> editor.putBoolean(property.name, value)
                is Int -> editor.putInt(property.name, value)
                else -> editor.putString(property.name, value as String)
            }
            // apply updates the in-memory values at once and writes to disk later, so the next
            // getValue already sees the change.
            editor.apply()
        }
    }
}
