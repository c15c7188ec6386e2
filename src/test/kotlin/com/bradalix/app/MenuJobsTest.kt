/*
 * Robolectric tests for the menu and secondary screens: app sharing, contacting the author, the
 * stock, article and finance feed screens, the cloud agent and the admin dashboard. Each test
 * starts TestServer and acts on real activities and dialogs. It then checks toasts, list rows,
 * started intents and the clipboard.
 */
package com.bradalix.app

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs 15-21 and 23: share, contact the author, the feed screens, the cloud agent, admin. */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() = TestServer.start()

    /**
     * Returns the text of the first item in the current clip, and fails the test if nothing was
     * copied.
     */
    private fun clipboard() =
        app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun shareAppOffersTheDownloadPageAndApkLinksInAChooser() {
        TestServer.loggedInUser()
        val main = open(MainActivity::class.java)
        main.onOptionsItemSelected(menuItem(main, R.id.action_share_app))
        val chooser = nextStarted(main)!!
        // Sharing goes through a chooser. The wrapped intent's text must carry both the share page
        // and the download link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(BuildConfig.APP_SHARE_PAGE_URL) && text.contains(BuildConfig.APP_DOWNLOAD_URL))
    }

    @Test
    fun downloadPageOpensAsAViewIntent() {
        val login = open(LoginActivity::class.java)
        ShareAppHelper.openDownloadPage(login)
        val view = nextStarted(login)!!
        // Opening the download page sends a view intent whose data is the share page.
        assertEquals(Intent.ACTION_VIEW to BuildConfig.APP_SHARE_PAGE_URL, view.action to view.dataString)
    }

    @Test
    fun contactAuthorDialogMailsAndCopies() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.contactAuthorLink)
        val dialog = latestDialog()
        // Tapping the email opens a mailto intent and tapping the ID copies it. The positive
        // button then copies the email together with the account name.
        dialog.findViewById<TextView>(R.id.authorEmail)!!.performClick()
        assertEquals("mailto:author@mail.example", nextStarted(login)!!.dataString)
        dialog.findViewById<TextView>(R.id.authorWechatId)!!.performClick()
        assertEquals("sample_wechat_id", clipboard())
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(clipboard().contains("author@mail.example") && clipboard().contains("Sample Official Account"))
    }

    @Test
    fun stockNewsShowsScheduleBriefAndMatchingTopicsThatOpenTheirLink() {
        val stock = open(StockNewsActivity::class.java)
        // Both the schedule hint and the six topics load asynchronously.
        waitUntil { stock.textOf(R.id.scheduleHint).isNotBlank() && stock.rows(R.id.topicList).size == 6 }
        assertTrue(stock.textOf(R.id.briefDigest).startsWith("更新："))
        stock.type(R.id.queryInput, "ETF")
        // A query narrows the topics to those with a matching tag; two match "ETF", and tapping
        // one opens its link.
        stock.click(R.id.fetchButton)
        waitUntil { stock.rows(R.id.topicList).size == 2 }
        assertTrue(stock.rows(R.id.topicList).all { it.contains("[ETF]") })
        row(stock.findViewById(R.id.topicList), 0).performClick()
        assertEquals(Intent.ACTION_VIEW, nextStarted(stock)!!.action)

        // A query with no matches shows the empty text instead of rows.
        stock.type(R.id.queryInput, "没有这种题材")
        stock.click(R.id.fetchButton)
        waitUntil { stock.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.stock_no_match), stock.textOf(R.id.emptyText))
    }

    @Test
    fun wechatArticlesSyncSearchAndOpenDetail() {
        val wechat = open(WechatArticlesActivity::class.java)
        waitUntil { wechat.textOf(R.id.accountHint).startsWith("公众号：") }
        wechat.click(R.id.syncButton)
        // The first sync reports four articles, and a second sync reports none new.
        waitForToast("已同步 4 篇")
        waitUntil { wechat.rows(R.id.articleList).size == 4 }
        wechat.click(R.id.syncButton)
        waitForToast("（新增 0）")

        wechat.type(R.id.queryInput, "红利")
        // With a query entered, the same button searches and leaves one matching article.
        wechat.click(R.id.syncButton)
        waitUntil { wechat.rows(R.id.articleList).size == 1 }
        row(wechat.findViewById(R.id.articleList), 0).performClick()
        // The detail dialog appears only after a request. runCatching covers the time before any
        // dialog exists.
        waitUntil { runCatching { latestDialog().isShowing }.getOrDefault(false) }
        val detail = latestDialog()
        assertTrue(texts(detail.window!!.decorView).any { it.contains("红利低波策略") })
        // The neutral button opens the article's own link.
        press(detail, DialogInterface.BUTTON_NEUTRAL)
        assertTrue(nextStarted(wechat)!!.dataString!!.endsWith("/w2"))
    }

    @Test
    fun financeTopTenPreviewsTenAndPublishesDrafts() {
        val finance = open(ToutiaoFinanceActivity::class.java)
        // The preview shows ten topics, the digest counts ten, and publishing creates ten drafts.
        waitUntil { finance.rows(R.id.topicList).size == 10 }
        assertTrue(finance.textOf(R.id.briefDigest).contains("共 10 篇"))
        finance.click(R.id.publishButton)
        waitForToast("已创建 10 篇草稿")
    }

    @Test
    fun cloudAgentSubmitsPollsShowsDetailAndTakesAFollowUp() {
        TestServer.loggedInUser()
        val agent = open(CursorAgentActivity::class.java)
        waitUntil { agent.textOf(R.id.configHint).contains("已就绪") }
        agent.type(R.id.promptInput, "把登录页的错别字改掉")
        agent.click(R.id.submitButton)
        // The submit toast includes the job's status as returned, here "queued".
        waitForToast(app.getString(R.string.cursor_submitted, "queued"))
        waitUntil { agent.rows(R.id.jobList).singleOrNull()?.contains("运行中") == true }

        // Polling reloads the list every five seconds while a job is active.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitUntil { agent.rows(R.id.jobList).single().contains("已完成") }
        row(agent.findViewById(R.id.jobList), 0).performClick()
        waitUntil { runCatching { latestDialog().isShowing }.getOrDefault(false) }
        assertTrue(texts(latestDialog().window!!.decorView).any { it.contains("结果：") })
        // The negative button opens a follow-up dialog with a single text field, and its positive
        // button sends the follow-up.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val followUp = latestDialog()
        allViews(followUp.window!!.decorView).filterIsInstance<EditText>().single().setText("顺便补一个测试")
        press(followUp, DialogInterface.BUTTON_POSITIVE)
        waitForToast("已发送续聊")
    }

    @Test
    fun cloudAgentDetailThatArrivesAfterTheScreenClosesOpensNoDialog() {
        val token = TestServer.loggedInUser()
        // The job is created through the API, so the list has a row as soon as the screen loads.
        runBlocking { ApiClient().cursorStartAgent(token, "给首页加个标题", false) }
        val controller = Robolectric.buildActivity(CursorAgentActivity::class.java).setup()
        waitUntil { controller.get().rows(R.id.jobList).isNotEmpty() }
        row(controller.get().findViewById(R.id.jobList), 0).performClick()
        // The screen is destroyed before the detail request answers. settle lets that answer
        // arrive, and no dialog may appear.
        controller.pause().stop().destroy()
        settle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun adminSeesNeedsUsersAndConfirmsPendingOrdersByRowAndByNumber() {
        TestServer.loggedInUser(AdminDashboardActivity.ADMIN_EMAIL, "adminpass1")
        val main = open(MainActivity::class.java)
        // The admin item becomes visible once the admin account is recognized, so the test waits
        // for it.
        waitUntil { menuItem(main, R.id.action_admin).isVisible }
        main.onOptionsItemSelected(menuItem(main, R.id.action_admin))
        val admin = follow(main)
        waitUntil { admin.rows(R.id.list).isNotEmpty() }
        // Rows on the first tab start with a bracketed tag and carry a contact label.
        assertTrue(admin.rows(R.id.list).all { it.startsWith("[") && it.contains("联系方式：") })
        val tabs = admin.findViewById<MaterialButtonToggleGroup>(R.id.tabGroup)
        tabs.check(R.id.tabUsers)
        waitUntil { admin.rows(R.id.list).any { it.contains("admin@mail.example") } }

        tabs.check(R.id.tabOrders)
        waitUntil { admin.rows(R.id.list).any { it.contains("PO20240501001") } }
        // The orders tab also shows the order-number box.
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.orderInputBox).visibility)
        val first = admin.rows(R.id.list).indexOfFirst { it.contains("PO20240501001") }
        // Confirming from a row reports the material password and removes that order from the
        // list.
        row(admin.findViewById(R.id.list), first).findViewById<View>(R.id.btnConfirm).performClick()
        waitForToast("已确认，资料密码：")
        waitUntil { admin.rows(R.id.list).none { it.contains("PO20240501001") } }

        // An order can also be confirmed by typing its number, and an unknown number is reported
        // as not existing.
        admin.type(R.id.orderNoInput, "PO20240502002")
        admin.click(R.id.btnConfirmInput)
        waitUntil { admin.rows(R.id.list).none { it.contains("PO20240502002") } }
        admin.type(R.id.orderNoInput, "PO-NO-SUCH-ORDER")
        admin.click(R.id.btnConfirmInput)
        waitForToast("订单不存在")
    }
}
