package com.bradalix.app

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Started by start.sh: opens the launcher activity as the host would and prints the screen that shows. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, intent).setup().get()
            settle()
            intent = shadowOf(screen).nextStartedActivity ?: break
        } while (screen.isFinishing)
        println("screen: ${screen.javaClass.simpleName}")
        allViews(screen.window.decorView).filter { it.isShown && it is TextView }.forEach {
            val view = it as TextView
            println("  ${view.text.ifEmpty { view.hint ?: "" }}")
        }
    }
}
