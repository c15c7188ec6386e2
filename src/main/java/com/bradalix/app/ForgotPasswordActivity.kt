/*
 * Screen for requesting a password reset by email. Send trims the input, rejects it with a toast
 * if blank, and otherwise calls api.forgot in a coroutine. On success it toasts the returned
 * message and opens ResetPasswordActivity with the email as an extra. An ApiException shows its
 * own message, and any other exception is shown prefixed with a network-error text. Loading state
 * wraps the call so the button stays disabled until the request ends.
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

class ForgotPasswordActivity : AppCompatActivity() {
    /**
     * Each activity instance has its own client.
     */
    private val api = ApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationIcon(
            androidx.appcompat.R.drawable.abc_ic_ab_back_material,
        )
        findViewById<MaterialButton>(R.id.sendButton).setOnClickListener { doSend() }
    }

    private fun doSend() {
        val email = findViewById<TextInputEditText>(R.id.emailInput).text?.toString()?.trim().orEmpty()
        if (email.isBlank()) {
            Toast.makeText(this, "请填写邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        // lifecycleScope ties the request to this activity's lifecycle. The ApiException catch
        // must stay before the general one, or it would be unreachable.
        lifecycleScope.launch {
            try {
                val msg = api.forgot(email)
                Toast.makeText(this@ForgotPasswordActivity, msg, Toast.LENGTH_LONG).show()
                startActivity(
                    Intent(this@ForgotPasswordActivity, ResetPasswordActivity::class.java)
                        .putExtra(ResetPasswordActivity.EXTRA_EMAIL, email),
                )
            } catch (e: ApiException) {
                Toast.makeText(this@ForgotPasswordActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ForgotPasswordActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success and on both failure paths, so the progress bar is hidden and the
                // button re-enabled either way.
                setLoading(false)
            }
        }
    }

    /**
     * Shows the progress bar and disables send together, which blocks a second request while one
     * is pending.
     */
    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.sendButton).isEnabled = !on
    }
}
