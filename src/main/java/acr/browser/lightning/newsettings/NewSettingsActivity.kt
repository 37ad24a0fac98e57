/*
 * Hosts the new settings screen: it sets up the toolbar with an up button and places a
 * NewSettingsFragment in settings_container. It is also the ShowDialogListener the fragment calls
 * when the download row is tapped. Without write-storage permission it asks for it first;
 * otherwise it opens a folder chooser. A granted result opens the chooser after a delay, while a
 * denial shows a toast. The chosen folder's absolute path is saved to UserPreferences and pushed
 * back to the fragment through updateDownloadDirectory.
 */
package acr.browser.lightning.newsettings

import acr.browser.lightning.BrowserApp
import acr.browser.lightning.MainActivity
import acr.browser.lightning.R
import acr.browser.lightning.preference.UserPreferences
import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog
import java.io.File
import javax.inject.Inject

class NewSettingsActivity: AppCompatActivity(), FolderChooserDialog.FolderCallback, ShowDialogListener  {
    /**
     * Filled by the inject call in onCreate, which has to run before onFolderSelection writes the
     * download directory.
     */
    @Inject  lateinit var userPreferences: UserPreferences
    private lateinit var toolbar: Toolbar
    private lateinit var handler: Handler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrowserApp.getAppComponent().inject(this)

        setContentView(R.layout.activity_new_settings)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The no-argument Handler binds to the looper of the calling thread, and onCreate runs on
        // the main thread, so the delayed chooser is posted there.
        handler = Handler()
        // Runs on every onCreate, recreation included, so whatever fragment the container held is
        // replaced by a fresh one.
        supportFragmentManager.beginTransaction().replace(R.id.settings_container, NewSettingsFragment()).commit()
    }

    override fun onClicked() {
        // Called by the fragment's download row. The chooser opens directly only when permission
        // is already held.
        if (ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult and is matched there by
            // STORAGE_PERMISSION_RC.
            ActivityCompat.requestPermissions(this, arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_RC);
        } else {
            showDialog()
        }
    }

    private fun showDialog() {
        // The picked folder comes back through onFolderSelection, which this activity implements
        // as FolderChooserDialog.FolderCallback.
        FolderChooserDialog.Builder(applicationContext).chooseButton(
            R.string.md_choose_label)  // changes label of the choose button
            .allowNewFolder(true, 0)  // allows the user to make a new folder
            .show(supportFragmentManager);
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_RC) {
            // An empty grantResults array counts as a denial and falls through to the toast
            // branches.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Opens the chooser 1000 ms after the grant, on the main-thread handler.
                handler.postDelayed({
                    showDialog()
                }, 1000)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(
                    applicationContext,
                    "You can't change download directory for Android 13 and above.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    applicationContext,
                    "The folder or file chooser will not work without permission to read external storage.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onFolderSelection(dialog: FolderChooserDialog, folder: File) {
            val downloadDirectory = folder.absolutePath
            // The path is stored before the summary is updated, so the preference and the
            // displayed summary hold the same value.
            userPreferences.downloadDirectory=downloadDirectory
            val newSettingsFragment =
                supportFragmentManager.findFragmentById(R.id.settings_container) as NewSettingsFragment
            newSettingsFragment.updateDownloadDirectory(downloadDirectory)
    }

    override fun onFolderChooserDismissed(dialog: FolderChooserDialog) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow takes the same path as the back button.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Once the back press has been handled, MainActivity is started explicitly with the
        // "locked" extra set to false.
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra("locked", false)
        startActivity(intent)
    }


    companion object {
        private const val STORAGE_PERMISSION_RC = 1232
    }
}
