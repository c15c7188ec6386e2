/*
 * Opens the app the way a launcher does and follows any chain of screens that finish after
 * starting another. It then prints the final screen's name and its visible texts.
 */
package com.bradalix.app

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Started by start.sh: opens the launcher activity as the host would and prints the screen that shows. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent is resolved from the package, so the test starts whichever activity
        // the manifest marks as the launcher.
        var screen = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        // Follows the screens that a finishing screen hands on to (a logged-out start opens login).
        while (screen.isFinishing && started(screen)) {
            screen = follow(screen)
            settle()
        }
        println("screen: ${screen.javaClass.simpleName}")
        allViews(screen.window.decorView).filter { it.isShown && it is TextView }.forEach {
            val view = it as TextView
            // An empty text falls back to the hint, so input fields print their label.
            println("  ${view.text.ifEmpty { view.hint ?: "" }}")
        }
    }
}
