/*
 * Follows the app from its launcher intent for ten seconds of real time, as a Robolectric run.
 * Each pass builds and sets up the activity named by the last started intent, and prints what the
 * current activity, the latest showing dialog and the latest toast display. It then advances the
 * main looper by 50 ms and takes the next started intent. A set suppresses repeated lines and is
 * cleared on each new activity, so that activity's screen prints afresh.
 */
package acr.browser.lightning

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command, not a test: starts the app from the launcher entry of its manifest and
 * prints, for 10 s, each activity as it comes to the front, the texts it shows, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private val printed = mutableSetOf<String>()

    /**
     * Walks the views depth-first in child order; blank TextViews and views of other kinds add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(line: String) {
        if (printed.add(line)) println(line)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        var intent: Intent? = application.packageManager.getLaunchIntentForPackage(application.packageName)
        var activity: Activity? = null
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            intent?.let {
                val name = it.component?.className
                // An intent without a component, such as a VIEW link, is printed instead of
                // started.
                if (name == null) {
                    print("Intent: ${it.action} ${it.dataString}")
                } else {
                    activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, it).setup().get()
                    printed.clear()
                    print("Activity: $name")
                }
            }
            activity?.let { print("${it.javaClass.simpleName} shows: ${texts(it.window.decorView).joinToString(" | ")}") }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                print("Dialog: ${texts(it.window!!.decorView).joinToString(" | ")}")
            }
            ShadowToast.getTextOfLatestToast()?.let { print("Toast: $it") }
            Thread.sleep(50)
            // The real sleep gives background threads time, while idleFor moves the paused clock
            // so that delayed posts fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            intent = shadowOf(application).nextStartedActivity
        }
    }
}
