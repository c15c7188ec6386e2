/*
 * Robolectric tests that drive the account screens end to end against TestServer, which every test
 * starts afresh. Steps are taken on real activities by typing and clicking. The tests follow the
 * activity each screen starts and wait for asynchronous work to finish. They then check both what
 * the screen shows and what TokenStore holds. Verification and reset codes are taken from
 * TestServer.
 */
package com.bradalix.app

import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Jobs 1-6 and 22: start, register, verify, log in, forgot and reset password, log out. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * These are getters, so each use builds a fresh TokenStore over the application and reads
     * whatever the screens stored.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val tokens get() = TokenStore(app)

    @Before
    fun server() = TestServer.start()

    @Test
    fun startLoggedOutOpensLoginAndLoggedInShowsTabsFabAndMenu() {
        // With no stored token, MainActivity must hand over to LoginActivity.
        val loggedOut = open(MainActivity::class.java)
        assertTrue(follow(loggedOut) is LoginActivity)

        TestServer.loggedInUser()
        val main = open(MainActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // The two tabs, Discover and Mine, must appear in this order.
        assertEquals(listOf("发现", "我的"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        main.click(R.id.fabAdd)
        assertTrue(follow(main) is AddBookActivity)
        assertNotNull(menuItem(main, R.id.action_logout))
        // settle lets pending work run first, so the check sees the admin item's final visibility
        // for an ordinary account.
        settle()
        assertFalse(menuItem(main, R.id.action_admin).isVisible)
    }

    @Test
    fun registerOpensVerifyAndVerifiedAccountLogsIn() {
        val email = TestServer.newEmail()
        val login = open(LoginActivity::class.java)
        login.click(R.id.registerLink)
        val register = follow(login)
        register.type(R.id.emailInput, email)
        register.type(R.id.nicknameInput, "读者")
        register.type(R.id.passwordInput, "abcd1234")
        register.click(R.id.registerButton)
        // Registration answers asynchronously. The wait ends once the register screen has started
        // the verify screen, and a toast must have been shown by then.
        waitUntil { started(register) }
        val verify = follow(register) as VerifyEmailActivity
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())

        verify.click(R.id.resendButton)
        // Waiting for the resend button to be enabled again lets the resend request finish before
        // the code is entered.
        waitUntil { verify.findViewById<android.view.View>(R.id.resendButton).isEnabled }
        verify.type(R.id.codeInput, TestServer.code("verify", email))
        verify.click(R.id.verifyButton)
        waitUntil { started(verify) }
        val loginAgain = follow(verify)
        assertTrue(loginAgain is LoginActivity)

        loginAgain.type(R.id.emailInput, email)
        loginAgain.type(R.id.passwordInput, "wrong-password")
        loginAgain.click(R.id.loginButton)
        // A wrong password must show the error toast and store no token.
        waitForToast("邮箱或密码错误")
        assertNull(tokens.getToken())
        loginAgain.type(R.id.passwordInput, "abcd1234")
        loginAgain.click(R.id.loginButton)
        // The correct password stores a token and moves on to MainActivity.
        waitUntil { started(loginAgain) }
        assertTrue(follow(loginAgain) is MainActivity)
        assertNotNull(tokens.getToken())
    }

    @Test
    fun forgotOpensResetAndNewPasswordLogsIn() {
        val email = TestServer.newEmail()
        TestServer.loggedInUser(email)
        // The account exists, but the stored token is cleared so the flow starts logged out.
        tokens.clear()
        val login = open(LoginActivity::class.java)
        login.click(R.id.forgotLink)
        val forgot = follow(login)
        forgot.type(R.id.emailInput, email)
        forgot.click(R.id.sendButton)
        waitUntil { started(forgot) }
        val reset = follow(forgot) as ResetPasswordActivity
        reset.type(R.id.codeInput, TestServer.code("reset", email))
        reset.type(R.id.passwordInput, "newpassword9")
        reset.click(R.id.resetButton)
        waitUntil { started(reset) }
        assertTrue(follow(reset) is LoginActivity)
        // A direct API login shows that the server accepted the new password.
        assertTrue(runBlocking { ApiClient().login(email, "newpassword9") }.isNotBlank())
    }

    @Test
    fun logoutAndUnauthorizedAnswerClearTheTokenAndOpenLogin() {
        TestServer.loggedInUser()
        val main = open(MainActivity::class.java)
        // Logging out through the menu clears the token at once and opens login.
        main.onOptionsItemSelected(menuItem(main, R.id.action_logout))
        assertNull(tokens.getToken())
        assertTrue(follow(main) is LoginActivity)

        // The server does not know this token. The main screen's request is refused, and the app
        // must drop the token and return to login.
        tokens.saveToken("no-such-token")
        val stale = open(MainActivity::class.java)
        waitUntil { tokens.getToken() == null }
        assertTrue(follow(stale) is LoginActivity)
    }
}
