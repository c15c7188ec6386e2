/*
 * Collects an email, a nickname and a password, checks them locally, then calls api.register in a
 * coroutine. During the call a progress bar shows and the button is disabled. On success it shows
 * the returned message, opens VerifyEmailActivity with the email and finishes itself. On failure
 * it shows the error and keeps the form open so the user can try again.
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

class RegisterActivity : AppCompatActivity() {
    private val api = ApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        findViewById<MaterialButton>(R.id.registerButton).setOnClickListener { doRegister() }
    }

    private fun doRegister() {
        val email = findViewById<TextInputEditText>(R.id.emailInput).text?.toString()?.trim().orEmpty()
        val nick = findViewById<TextInputEditText>(R.id.nicknameInput).text?.toString()?.trim().orEmpty()
        // The password is not trimmed, so leading and trailing spaces count toward its length.
        val pwd = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()
        // For example, a 7-character password is rejected here even when the email and nickname
        // are filled in.
        if (email.isBlank() || nick.isBlank() || pwd.length < 8) {
            Toast.makeText(this, "请填写邮箱、昵称，密码至少 8 位", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                val msg = api.register(email, pwd, nick)
                Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_LONG).show()
                startActivity(
                    Intent(this@RegisterActivity, VerifyEmailActivity::class.java)
                        .putExtra(VerifyEmailActivity.EXTRA_EMAIL, email)
                )
                finish()
            } catch (e: ApiException) {
                Toast.makeText(this@RegisterActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@RegisterActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // The finally block restores the form after both success and failure.
                setLoading(false)
            }
        }
    }

    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        // Disabling the button blocks a second register request while one is still running.
        findViewById<MaterialButton>(R.id.registerButton).isEnabled = !on
    }
}
