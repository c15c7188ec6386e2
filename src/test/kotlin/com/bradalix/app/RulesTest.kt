/*
 * Checks, under Robolectric, the behaviour that the app's helpers guarantee: how long a session
 * token lasts, which responses count as auth errors, defaults when JSON fields are missing,
 * thumbnail links for covers, and how API errors are reported. The tests read the same
 * SharedPreferences file that TokenStore writes, so they can inspect and change its keys directly.
 * Only the last test needs the network: it starts the local server through TestServer and
 * registers a fresh user.
 */
package com.bradalix.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: session, auth errors, parsing, cover links, API errors. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter rather than a stored value, so each use reads the preferences of the application
     * Robolectric set up for the current test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("book_exchange", Context.MODE_PRIVATE)

    @Test
    fun tokenStoreKeepsATokenForTwentyFourHoursAndClearsIt() {
        val store = TokenStore(RuntimeEnvironment.getApplication())
        // Taking the time before saveToken gives a lower bound: the stored expiry must fall
        // between 24 h (86,400,000 ms) and 24 h plus 5 s after this moment.
        val before = System.currentTimeMillis()
        store.saveToken("t1")
        assertEquals("t1", store.getToken())
        val expires = prefs.getLong("token_expires_at", 0L) - before
        assertTrue(expires in 86_400_000L..86_400_000L + 5_000L)

        // Moving the expiry 1 ms into the past must make isLoggedIn false, and the next check
        // shows that this also removes both the token and its expiry.
        prefs.edit().putLong("token_expires_at", System.currentTimeMillis() - 1).apply()
        assertFalse(store.isLoggedIn())
        assertFalse(prefs.contains("access_token") || prefs.contains("token_expires_at"))

        // A token stored with no expiry key is still returned, so a missing expiry is not treated
        // as expired.
        prefs.edit().putString("access_token", "no-expiry").apply()
        assertEquals("no-expiry", store.getToken())
        store.clear()
        assertNull(store.getToken())
    }

    @Test
    fun authErrorsAre401OrALoginMessage() {
        // A 401 counts whatever the message says; a 400 or 403 counts only when the message asks
        // the user to log in again or says the token is invalid.
        assertTrue(AuthNav.isAuthError(401, null))
        assertTrue(AuthNav.isAuthError(400, "令牌已失效"))
        assertTrue(AuthNav.isAuthError(403, "请重新登录"))
        assertFalse(AuthNav.isAuthError(400, "邮箱或密码错误"))
        assertFalse(AuthNav.isAuthError(403, null))
    }

    @Test
    fun itemsParseWithMissingKeys() {
        // A blank city and an empty cover_url both come back as null, and missing strings default
        // to "". A missing id throws JSONException.
        val book = BookItem.fromJson(JSONObject("""{"id":"7","title":"T","city":"  ","cover_url":""}"""))
        assertEquals(listOf("", "", ""), listOf(book.author, book.isbn, book.condition))
        assertEquals(listOf(null, null, null, null), listOf(book.city, book.coverUrl, book.ownerNickname, book.description))
        assertThrows(JSONException::class.java) { BookItem.fromJson(JSONObject("""{"title":"T"}""")) }

        // The summary falls back to digest, source defaults to "published", the lists are empty
        // and publishTime is 0. An object with no id throws.
        val article = WechatArticleItem.fromJson(JSONObject("""{"id":"w1","digest":"D"}"""))
        assertEquals(listOf("D", "published", ""), listOf(article.summary, article.source, article.title))
        assertEquals(emptyList<String>() to 0L, article.etfCodes + article.keywords to article.publishTime)
        assertThrows(JSONException::class.java) { WechatArticleItem.fromJson(JSONObject("{}")) }

        // "running" gets a display label and counts as active. An empty object does not throw: its
        // status becomes "unknown" and it is inactive.
        val job = CursorAgentItem.fromJson(JSONObject("""{"id":"j1","status":"running"}"""))
        assertEquals(listOf("j1", "运行中", ""), listOf(job.jobId, job.statusLabel, job.resultText))
        assertTrue(job.isActive)
        val unknown = CursorAgentItem.fromJson(JSONObject("{}"))
        assertEquals("unknown" to false, unknown.statusLabel to unknown.isActive)

        assertEquals(StockTopic(0, "", "", "", "", ""), StockTopic.fromJson(JSONObject("{}")))
    }

    @Test
    fun listCoversAskForThumbnailsOfUploadsOnly() {
        // A blank URL gives null, and links outside /api/uploads/files/ are left as they are.
        // Upload links gain thumb=1, joined with & when a query is already present.
        assertNull(CoverImage.listUrl(" "))
        assertEquals("http://x/c.jpg", CoverImage.listUrl("http://x/c.jpg"))
        assertEquals("http://x/api/uploads/files/a.jpg?thumb=1", CoverImage.listUrl("http://x/api/uploads/files/a.jpg"))
        assertEquals("http://x/api/uploads/files/a.jpg?v=2&thumb=1", CoverImage.listUrl("http://x/api/uploads/files/a.jpg?v=2"))
    }

    @Test
    fun apiClientReportsTheServersDetailAndMakesUploadLinksAbsolute() {
        val api = ApiClient()
        // A string detail is returned as it is. A non-string detail returns the whole body, and an
        // empty body gives a generic message that includes the status.
        assertEquals("坏了", api.parseErrorDetail("""{"detail":"坏了"}""", 400))
        assertEquals("""{"detail":["x"]}""", api.parseErrorDetail("""{"detail":["x"]}""", 422))
        assertEquals("请求失败 (502)", api.parseErrorDetail("", 502))

        TestServer.start()
        // Logging in with an email that was never registered must surface the server's 400 and its
        // detail as the exception's code and message.
        val error = assertThrows(ApiException::class.java) { runBlocking { api.login("nobody@mail.example", "password1") } }
        assertEquals(400 to "邮箱或密码错误", error.code to error.message)

        val token = TestServer.loggedInUser()
        // Three bytes are enough, since the check is only that the returned URL is absolute under
        // the base URL. The URL is also the assertion message, so a failure shows it.
        val image = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val url = runBlocking { api.uploadImage(token, image) }
        assertTrue(url, url.startsWith("${BuildConfig.API_BASE_URL}/api/uploads/files/"))
    }
}
