/*
 * Drives the app end to end in Robolectric tests against a local Python server process. TestServer
 * owns that process: start() is cheap to repeat because it first probes the port, loggedInUser()
 * calls start() itself and reads verification codes from the server's log, and stop() makes the
 * next start() launch a new process. The free functions run the main looper while IO threads
 * finish, open the activities the app started, and read rows, texts and dialogs back from views.
 * After any action that posts work, call waitUntil or settle; callbacks the app posts run only
 * when the main looper is idled here.
 */
package com.bradalix.app

import android.app.Activity
import android.os.Looper
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Starts the server stand-in in stubs/ on the address that BuildConfig reads, once per test run. */
object TestServer {
    /**
     * The server's output and errors go to this one file. start() prints it on failure, and code()
     * searches it for the codes sent by email.
     */
    private val log = File("target/stub-server.log")
    /**
     * The host and port come from BuildConfig.API_BASE_URL, so the process listens where ApiClient
     * sends its requests.
     */
    private val uri = URI(BuildConfig.API_BASE_URL)
    private var process: Process? = null

    fun start() {
        // If something already answers on the port, such as an earlier test's process, it is
        // reused.
        if (reachable()) return
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", uri.port.toString())
            .redirectErrorStream(true)
            .redirectOutput(log)
            .apply { environment()["CURSOR_API_KEY"] = "stand-in" }
            .start()
        // The shutdown hook kills the process when the JVM exits, even if stop() is never called.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        this.process = process
        // Polls up to 100 times at 100 ms intervals, about 10 s, then fails with the log's
        // contents.
        repeat(100) {
            if (reachable()) return
            Thread.sleep(100)
        }
        error("stub server did not start: ${log.readText()}")
    }

    /** Takes the server away, as a network that is down would; the next start() brings a fresh one. */
    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    private fun reachable() = try {
        Socket(uri.host, uri.port).close()
        true
    } catch (_: Exception) {
        false
    }

    /** The newest code that the server logged for this email, e.g. kind "verify" or "reset". */
    fun code(kind: String, email: String): String =
        log.readLines().last { it.startsWith("$kind code for $email:") }.substringAfterLast(':').trim()

    /**
     * Eight characters of a random UUID give each test its own account, so a reused server never
     * sees the same registration twice.
     */
    fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@mail.example"

    /** Registers, verifies and logs in a new user; stores the token as the app does. */
    fun loggedInUser(email: String = newEmail(), password: String = "password1"): String = runBlocking {
        start()
        val api = ApiClient()
        // The admin email is only logged in, never registered or verified.
        if (email != AdminDashboardActivity.ADMIN_EMAIL) {
            // The nickname uses the first five characters of the email, e.g. "nick-u1a2b".
            api.register(email, password, "nick-${email.take(5)}")
            api.verifyEmail(email, code("verify", email))
        }
        val token = api.login(email, password)
        // Saving the token means screens opened afterwards start with a logged-in session.
        TokenStore(RuntimeEnvironment.getApplication()).saveToken(token)
        token
    }
}

/** Runs the main looper until the condition holds, while the app's requests finish on IO threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs everything queued on the main looper, including results that IO coroutines
        // post back.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The deadline is checked only after the condition, so a condition that turns true on the
        // last pass still succeeds. The latest toast is included because it often explains why the
        // wait failed.
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(20)
    }
}

/** Lets the screen's requests that nothing on screen waits for come back. */
fun settle(ms: Long = 1_000) {
    // Unlike waitUntil, this always runs for the whole period, since there is no condition to end
    // it early.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Peeking does not consume the intent, so nextStarted or follow can still take it afterwards.
 */
fun started(activity: Activity) = shadowOf(activity).peekNextStartedActivity() != null

fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Consumes the intent, so a second call returns the next one or null.
 */
fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** Opens the screen that the activity started last, as the system would. */
fun follow(activity: Activity): Activity =
    launch(nextStarted(activity) ?: error("nothing started; last toast: ${ShadowToast.getTextOfLatestToast()}"))

/** Opens the activity that an explicit intent names. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return open(cls, intent)
}

/**
 * setup() takes the activity through create, start and resume, so the returned screen is visible
 * and laid out.
 */
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

fun menuItem(activity: Activity, id: Int): MenuItem =
    activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(id)

/** Row i of a list, bound the way the list binds it. */
fun row(list: RecyclerView, i: Int): View {
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // A new holder for each call, bound directly without layout, lets rows be read even when they
    // are off screen.
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
    adapter.bindViewHolder(holder, i)
    return holder.itemView
}

/** The texts of every row of a list. */
fun rows(list: RecyclerView): List<String> =
    (0 until (list.adapter?.itemCount ?: 0)).map { texts(row(list, it)).joinToString(" | ") }

fun Activity.rows(id: Int): List<String> = rows(findViewById<RecyclerView>(id))

fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

fun texts(view: View): List<String> = allViews(view).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Throws ClassCastException if the latest dialog is not an AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps a dialog button; the dialog runs its listener from the main looper. */
fun press(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    // Idling runs the listener, and anything it posts, before press returns.
    shadowOf(Looper.getMainLooper()).idle()
}
