/*
 * Lets the user confirm a registration email with a 6-digit code, or ask for the code to be sent
 * again. The address arrives as an intent extra and is read once in onCreate; both click handlers
 * depend on it. Each request runs in a lifecycleScope coroutine. setLoading shows the progress bar
 * and disables both buttons before a request, and a finally block restores them however the
 * request ends. On successful verification the server's message is shown, the login screen opens
 * and this task's activities are closed.
 */
package com.bradalix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class VerifyEmailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EMAIL = "email"
    }

    private val api = ApiClient()
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_email)

        // A missing extra becomes an empty string, so the blank check below covers both null and
        // whitespace-only input. This must run before any handler, since email is lateinit.
        email = intent.getStringExtra(EXTRA_EMAIL)?.trim().orEmpty()
        if (email.isBlank()) {
            // The return skips wiring the buttons for an activity that is already closing.
            finish(); return
        }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        findViewById<TextView>(R.id.emailHint).text =
            "验证码已发送至：$email\n（开发模式请让管理员查看服务器日志）"

        findViewById<MaterialButton>(R.id.verifyButton).setOnClickListener { doVerify() }
        findViewById<MaterialButton>(R.id.resendButton).setOnClickListener { doResend() }
    }

    private fun doVerify() {
        val code = findViewById<TextInputEditText>(R.id.codeInput).text?.toString()?.trim().orEmpty()
        // Only the trimmed length is checked: "12345 " trims to five characters and is rejected,
        // and non-digit characters still pass.
        if (code.length != 6) { Toast.makeText(this, "请输入 6 位验证码", Toast.LENGTH_SHORT).show(); return }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val msg = api.verifyEmail(email, code)
                Toast.makeText(this@VerifyEmailActivity, msg, Toast.LENGTH_LONG).show()
                startActivity(Intent(this@VerifyEmailActivity, LoginActivity::class.java))
                // finishAffinity also clears the activities below this one in the task, so
                // pressing back from login cannot return here.
                finishAffinity()
            } catch (e: ApiException) {
                Toast.makeText(this@VerifyEmailActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@VerifyEmailActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally { setLoading(false) }
        }
    }

    private fun doResend() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val msg = api.resendRegister(email)
                Toast.makeText(this@VerifyEmailActivity, msg, Toast.LENGTH_LONG).show()
            } catch (e: ApiException) {
                Toast.makeText(this@VerifyEmailActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@VerifyEmailActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally { setLoading(false) }
        }
    }

    /**
     * Disabling both buttons together keeps a verify and a resend from running at the same time.
     */
    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.verifyButton).isEnabled = !on
        findViewById<MaterialButton>(R.id.resendButton).isEnabled = !on
    }
}
