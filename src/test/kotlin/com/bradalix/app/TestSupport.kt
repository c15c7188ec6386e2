package com.bradalix.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the server stand-in in stubs/ on the address that BuildConfig reads, once per test run. */
object TestServer {
    private val log = File("target/stub-server.log")
    private val uri = URI(BuildConfig.API_BASE_URL)

    fun start() {
        if (reachable()) return
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", uri.port.toString())
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (reachable()) return
            Thread.sleep(100)
        }
        error("stub server did not start: ${log.readText()}")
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

    fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@mail.example"

    /** Registers, verifies and logs in a new user; stores the token as the app does. */
    fun loggedInUser(email: String = newEmail(), password: String = "password1"): String = runBlocking {
        start()
        val api = ApiClient()
        if (email != AdminDashboardActivity.ADMIN_EMAIL) {
            api.register(email, password, "nick-${email.take(5)}")
            api.verifyEmail(email, code("verify", email))
        }
        val token = api.login(email, password)
        TokenStore(RuntimeEnvironment.getApplication()).saveToken(token)
        token
    }
}

/** Runs the main looper until the condition holds, while the app's requests finish on IO threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(20)
    }
}

fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity
