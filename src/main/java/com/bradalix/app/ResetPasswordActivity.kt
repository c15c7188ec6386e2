/*
 * Resets an account password: it takes a six-character code and a new password from the form,
 * sends them with the email from the launching intent, and then returns to the login screen.
 * onCreate stores the email once and wires the button to doReset. doReset checks input locally,
 * then runs the request in a lifecycle-bound coroutine while setLoading disables the button. An
 * ApiException shows its own message; any other exception is shown with a network-error prefix.
 */
package com.bradalix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class ResetPasswordActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EMAIL = "email"
    }

    private val api = ApiClient()
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset)

        // A missing extra becomes an empty string. The lateinit email is therefore set before the
        // button listener exists, and doReset can always read it.
        email = intent.getStringExtra(EXTRA_EMAIL).orEmpty().trim()

        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        findViewById<MaterialButton>(R.id.resetButton).setOnClickListener { doReset() }
    }

    private fun doReset() {
        val code = findViewById<TextInputEditText>(R.id.codeInput).text?.toString().orEmpty().trim()
        val password = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()

        // These are length checks only. A five-character code or a seven-character password stops
        // here with a toast and sends no request. The code is trimmed but the password is not, so
        // spaces count toward its eight characters.
        if (code.length != 6 || password.length < 8) {
            Toast.makeText(this, "验证码 6 位，新密码至少 8 位", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val msg = api.reset(email, code, password)
                Toast.makeText(this@ResetPasswordActivity, msg, Toast.LENGTH_LONG).show()
                startActivity(
                    Intent(this@ResetPasswordActivity, LoginActivity::class.java),
                )
                // finishAffinity closes this activity and the ones below it in the task, so
                // pressing back on the login screen does not return here.
                finishAffinity()
            } catch (e: ApiException) {
                Toast.makeText(this@ResetPasswordActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ResetPasswordActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // This runs on success and on failure alike, so the button is never left disabled
                // after a request ends.
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility =
            if (loading) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.resetButton).isEnabled = !loading
    }
}
