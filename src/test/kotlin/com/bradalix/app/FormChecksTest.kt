/*
 * Robolectric tests for input checks that must refuse a request before anything is sent, and for
 * who may use the admin screen. Each case fills a form with one value just outside its rule. It
 * then expects the exact toast, a button that is still enabled and no new screen, against a
 * freshly started TestServer.
 */
package com.bradalix.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The form checks that stop a request before it is sent, and who may open the admin screen. */
@RunWith(RobolectricTestRunner::class)
class FormChecksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() = TestServer.start()

    /**
     * An enabled button shows that no loading state was entered, and no started activity shows
     * that the flow did not move on.
     */
    private fun assertRejected(screen: android.app.Activity, button: Int, toast: String) {
        screen.click(button)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(button).isEnabled)
        assertNull(nextStarted(screen))
    }

    @Test
    fun accountFormsCheckPasswordAndCodeLengths() {
        val register = open(RegisterActivity::class.java)
        register.type(R.id.emailInput, TestServer.newEmail())
        register.type(R.id.nicknameInput, "读者")
        // Seven characters, one short of the eight-character minimum.
        register.type(R.id.passwordInput, "abcd123")
        assertRejected(register, R.id.registerButton, "请填写邮箱、昵称，密码至少 8 位")

        val verify = open(VerifyEmailActivity::class.java, Intent().putExtra(VerifyEmailActivity.EXTRA_EMAIL, "a@mail.example"))
        // Five digits where six are needed.
        verify.type(R.id.codeInput, "12345")
        assertRejected(verify, R.id.verifyButton, "请输入 6 位验证码")

        val reset = open(ResetPasswordActivity::class.java, Intent().putExtra(ResetPasswordActivity.EXTRA_EMAIL, "a@mail.example"))
        // The six-digit code is valid, so only the five-letter password fails.
        reset.type(R.id.codeInput, "123456")
        reset.type(R.id.passwordInput, "short")
        assertRejected(reset, R.id.resetButton, "验证码 6 位，新密码至少 8 位")
    }

    @Test
    fun addBookNeedsIsbnAndTitle() {
        TestServer.loggedInUser()
        val add = open(AddBookActivity::class.java)
        // A six-digit ISBN is refused even when a title is present. A full ISBN with a blank title
        // is refused next.
        add.type(R.id.isbnInput, "978711")
        add.type(R.id.titleInput, "书名")
        assertRejected(add, R.id.submitButton, "ISBN 和书名必填")
        add.type(R.id.isbnInput, "9787111213826")
        add.type(R.id.titleInput, " ")
        assertRejected(add, R.id.submitButton, "ISBN 和书名必填")
    }

    @Test
    fun cloudAgentPromptNeedsThreeCharacters() {
        TestServer.loggedInUser()
        val agent = open(CursorAgentActivity::class.java)
        // The test waits for the ready hint before typing, so the refusal comes from the prompt
        // rule alone.
        waitUntil { agent.textOf(R.id.configHint).contains("已就绪") }
        // Once trimmed, this leaves two characters, under the three required.
        agent.type(R.id.promptInput, " ab ")
        assertRejected(agent, R.id.submitButton, app.getString(R.string.cursor_prompt_hint))
    }

    @Test
    fun adminScreenNeedsAnOrderNumberAndTheAdminAccount() {
        TestServer.loggedInUser(AdminDashboardActivity.ADMIN_EMAIL, "adminpass1")
        val admin = open(AdminDashboardActivity::class.java)
        // Even the admin account cannot confirm an empty order number.
        assertRejected(admin, R.id.btnConfirmInput, app.getString(R.string.admin_order_input_hint))

        TestServer.loggedInUser()
        val refused = open(AdminDashboardActivity::class.java)
        // Any other account is told it is forbidden, and the screen closes.
        waitForToast(app.getString(R.string.admin_forbidden))
        assertTrue(refused.isFinishing)
    }
}
