package acr.browser.lightning.newsettings

/**
 * Implemented by the settings host, which shows the download folder chooser when a row is clicked.
 */
interface ShowDialogListener {
    fun onClicked()
}
