/*
 * Login screen. It checks the form locally, sends the credentials through ApiClient, stores the
 * returned token and hands over to the main screen. Its links open registration, password
 * recovery, the contact-author dialog and app sharing. While a request is in flight the progress
 * bar shows and the login button is disabled; every outcome restores both.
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
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private val api = ApiClient()
    /**
     * Created in onCreate because it needs the activity as its Context.
     */
    private lateinit var tokenStore: TokenStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tokenStore = TokenStore(this)

        findViewById<MaterialButton>(R.id.loginButton).setOnClickListener { doLogin() }
        findViewById<TextView>(R.id.registerLink).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        findViewById<TextView>(R.id.forgotLink).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        findViewById<TextView>(R.id.contactAuthorLink).setOnClickListener { ContactAuthorHelper.show(this) }
        findViewById<TextView>(R.id.shareAppLink).setOnClickListener { ShareAppHelper.shareApp(this) }
    }

    private fun doLogin() {
        // The email is trimmed, but the password is taken exactly as typed, spaces included.
        val email = findViewById<TextInputEditText>(R.id.emailInput).text?.toString()?.trim().orEmpty()
        val pwd = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()
        // Blank fields stop here with a toast, before any request is sent or the loading state is
        // entered.
        if (email.isBlank() || pwd.isBlank()) {
            Toast.makeText(this, "请填写邮箱和密码", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        // lifecycleScope cancels the request if the screen is destroyed before the server answers.
        lifecycleScope.launch {
            try {
                // The token is saved before MainActivity starts. Finishing this screen takes it
                // off the back stack, so Back from the main screen does not return here.
                tokenStore.saveToken(api.login(email, pwd))
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (e: ApiException) {
                Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "网络错误: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Also runs after a success, while the screen is finishing.
                setLoading(false)
            }
        }
    }

    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.loginButton).isEnabled = !on
    }
}
