/*
 * Wraps a backend HTTP API in suspend functions that build OkHttp requests against BASE_URL and
 * return org.json objects, plain strings or BookItem lists. Most public calls switch to
 * Dispatchers.IO and delegate to authGet, authPost, authPatch or the unauthenticated postMessage
 * and postToken, all of which end in executeJson. executeJson runs the call on the shared client,
 * turns any non-2xx status into an ApiException whose message comes from parseErrorDetail, and
 * maps an empty body to an empty JSONObject. Image upload and book deletion execute their own
 * requests, and upload uses a separate client with longer timeouts. The class keeps no session
 * state, so callers pass the bearer token to every authenticated call.
 */
package com.bradalix.app

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every request URL is this value followed directly by a path that begins with '/'. Only
 * uploadImage trims a trailing slash from it.
 */
private val BASE_URL = BuildConfig.API_BASE_URL

class ApiClient {
    /**
     * Shared by all JSON calls. The 25 s callTimeout caps the whole call, including connecting and
     * reading the body, on top of the 20 s connect and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Used for multipart uploads, where writing the image body can take most of the 120 s overall
     * budget. It is internal, so other code in the module can reuse it.
     */
    internal val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Media type attached to every JSON request body built in this class.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Unauthenticated. The result is the server's "message" field, or the default text from
     * postMessage when that field is absent.
     */
    suspend fun register(email: String, password: String, nickname: String): String {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("nickname", nickname)
        }
        return postMessage("/api/auth/register", body)
    }

    suspend fun verifyEmail(email: String, code: String): String {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
        }
        return postMessage("/api/auth/verify-email", body)
    }

    suspend fun resendRegister(email: String): String {
        val body = JSONObject().apply { put("email", email) }
        return postMessage("/api/auth/resend-register", body)
    }

    /**
     * Returns the raw access_token string. A successful response without that field throws
     * JSONException from getString, not ApiException.
     */
    suspend fun login(email: String, password: String): String {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        return postToken("/api/auth/login", body)
    }

    suspend fun forgot(email: String): String {
        val body = JSONObject().apply { put("email", email) }
        return postMessage("/api/auth/forgot", body)
    }

    suspend fun reset(email: String, code: String, newPassword: String): String {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("new_password", newPassword)
        }
        return postMessage("/api/auth/reset", body)
    }

    /**
     * The withContext switch is needed because authGet performs a blocking network call.
     */
    suspend fun me(token: String): JSONObject = withContext(Dispatchers.IO) {
        authGet(token, "/api/users/me")
    }

    suspend fun lookupIsbn(token: String, isbn: String): JSONObject = withContext(Dispatchers.IO) {
        authGet(token, "/api/meta/lookup?isbn=$isbn")
    }

    suspend fun discoverBooks(token: String, q: String = ""): List<BookItem> = withContext(Dispatchers.IO) {
        // A blank or whitespace-only query leaves the parameter out. Otherwise the query is
        // form-encoded, so "war & peace" is sent as "war+%26+peace".
        val path = if (q.isBlank()) "/api/books/discover" else "/api/books/discover?q=${URLEncoder.encode(q, "UTF-8")}"
        parseBookList(authGet(token, path))
    }

    suspend fun myBooks(token: String): List<BookItem> = withContext(Dispatchers.IO) {
        parseBookList(authGet(token, "/api/books/mine"))
    }

    suspend fun updateContact(token: String, contact: String): JSONObject = withContext(Dispatchers.IO) {
        authPatch(token, "/api/users/me", JSONObject().apply { put("contact", contact) })
    }

    /**
     * Sends the file as the multipart part "file", always labelled image/jpeg, and returns an
     * absolute URL for the stored image.
     */
    suspend fun uploadImage(token: String, imageFile: File): String = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                imageFile.name,
                imageFile.asRequestBody("image/jpeg".toMediaType()),
            ).build()
        val req = Request.Builder()
            .url("$BASE_URL/api/images/upload")
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()
        // use closes the response on both the success and the error path. The body text is read
        // before the status check so it can feed the error message.
        uploadClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, parseErrorDetail(text, resp.code))
            }
            val raw = JSONObject(text).getString("url")
            // Absolute URLs pass through unchanged. Relative ones are joined to the base, so base
            // "X/" with raw "img/a.jpg" and base "X" with raw "/img/a.jpg" both give
            // "X/img/a.jpg".
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                raw
            } else {
                "${BASE_URL.trimEnd('/')}${if (raw.startsWith("/")) raw else "/$raw"}"
            }
        }
    }

    suspend fun addBook(
        token: String,
        isbn: String,
        title: String,
        author: String,
        condition: String,
        city: String?,
        description: String?,
        coverUrl: String?,
        contact: String?,
    ): BookItem = withContext(Dispatchers.IO) {
        // Required fields are always sent. Optional fields are left out when null or blank, rather
        // than sent as empty strings.
        val body = JSONObject().apply {
            put("isbn", isbn)
            put("title", title)
            put("author", author)
            put("condition", condition)
            if (!city.isNullOrBlank()) put("city", city)
            if (!description.isNullOrBlank()) put("description", description)
            if (!coverUrl.isNullOrBlank()) put("cover_url", coverUrl)
            if (!contact.isNullOrBlank()) put("contact", contact)
        }
        // The response object is parsed straight into a BookItem, so a response missing the fields
        // BookItem.fromJson needs fails here.
        BookItem.fromJson(authPost(token, "/api/books/", body))
    }

    suspend fun updateBook(
        token: String,
        bookId: String,
        isbn: String,
        title: String,
        author: String,
        condition: String,
        city: String?,
        description: String?,
        coverUrl: String?,
        contact: String?,
    ): BookItem = withContext(Dispatchers.IO) {
        // Uses the same body rules as addBook, so a blank optional argument produces no key at all
        // in the PATCH body.
        val body = JSONObject().apply {
            put("isbn", isbn)
            put("title", title)
            put("author", author)
            put("condition", condition)
            if (!city.isNullOrBlank()) put("city", city)
            if (!description.isNullOrBlank()) put("description", description)
            if (!coverUrl.isNullOrBlank()) put("cover_url", coverUrl)
            if (!contact.isNullOrBlank()) put("contact", contact)
        }
        BookItem.fromJson(authPatch(token, "/api/books/$bookId", body))
    }

    /**
     * Blocking helper, shaped like authPost but using PATCH. Callers run it inside
     * withContext(Dispatchers.IO).
     */
    private fun authPatch(token: String, path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .addHeader("Authorization", "Bearer $token")
            .patch(body.toString().toRequestBody(jsonType))
            .build()
        return executeJson(req)
    }

    /**
     * No Authorization header is sent here, and the same holds for the stock, finance, article and
     * config calls below.
     */
    suspend fun stockScheduleInfo(): JSONObject = withContext(Dispatchers.IO) {
        val req =
            Request.Builder()
                .url("$BASE_URL/api/stock/schedule")
                .get()
                .build()
        executeJson(req)
    }

    suspend fun fetchStockBrief(refresh: Boolean, query: String): JSONObject = withContext(Dispatchers.IO) {
        val body =
            JSONObject().apply {
                // The refresh flag is sent as a JSON boolean, not a string.
                put("refresh", refresh)
                put("query", query)
            }
        val req =
            Request.Builder()
                .url("$BASE_URL/api/stock/fetch")
                .post(body.toString().toRequestBody(jsonType))
                .build()
        executeJson(req)
    }

    suspend fun fetchToutiaoFinanceTop10(refresh: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        // With the default true the URL gets "?refresh=true". With false no parameter is sent at
        // all.
        val q = if (refresh) "?refresh=true" else ""
        val req =
            Request.Builder()
                .url("$BASE_URL/api/toutiao/finance/top10$q")
                .get()
                .build()
        executeJson(req)
    }

    suspend fun publishToutiaoFinanceTop10(): JSONObject = withContext(Dispatchers.IO) {
        // A literal empty JSON object serves as the body, because OkHttp requires a body for POST.
        val body = "{}".toRequestBody(jsonType)
        executeJson(
            Request.Builder()
                .url("$BASE_URL/api/toutiao/finance/publish-app")
                .post(body)
                .build(),
        )
    }

    suspend fun wechatAccountInfo(): JSONObject = withContext(Dispatchers.IO) {
        executeJson(
            Request.Builder()
                .url("$BASE_URL/api/wechat/account")
                .get()
                .build(),
        )
    }

    suspend fun syncWechatArticles(maxItems: Int = 30): JSONObject = withContext(Dispatchers.IO) {
        val body =
            JSONObject().apply {
                put("max_items", maxItems)
                // Drafts are always excluded. Only the item cap can be changed by the caller.
                put("include_drafts", false)
            }
        val req =
            Request.Builder()
                .url("$BASE_URL/api/wechat/sync")
                .post(body.toString().toRequestBody(jsonType))
                .build()
        executeJson(req)
    }

    suspend fun listWechatArticles(query: String = ""): JSONObject = withContext(Dispatchers.IO) {
        // Uses the same blank check and form encoding as discoverBooks.
        val path = if (query.isBlank()) "/api/wechat/articles" else "/api/wechat/articles?q=${URLEncoder.encode(query, "UTF-8")}"
        executeJson(
            Request.Builder()
                .url("$BASE_URL$path")
                .get()
                .build(),
        )
    }

    /** 微信公众号：取单篇文章详情 */
    suspend fun getWechatArticle(id: String): JSONObject = withContext(Dispatchers.IO) {
        // The id goes into the path exactly as given.
        executeJson(
            Request.Builder()
                .url("$BASE_URL/api/wechat/articles/$id")
                .get()
                .build(),
        )
    }

    suspend fun cursorConfig(): JSONObject = withContext(Dispatchers.IO) {
        executeJson(
            Request.Builder()
                .url("$BASE_URL/api/cursor/config")
                .get()
                .build(),
        )
    }

    /** Cursor Cloud Agent：发起任务 */
    suspend fun cursorStartAgent(
        token: String,
        prompt: String,
        autoCreatePr: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        val body =
            JSONObject().apply {
                put("prompt", prompt)
                // Sent as a JSON boolean. The job comes back as whatever JSON object the server
                // returns.
                put("auto_create_pr", autoCreatePr)
            }
        authPost(token, "/api/cursor/agents", body)
    }

    suspend fun cursorListJobs(token: String): JSONObject = withContext(Dispatchers.IO) {
        authGet(token, "/api/cursor/agents")
    }

    suspend fun cursorGetJob(token: String, jobId: String): JSONObject = withContext(Dispatchers.IO) {
        authGet(token, "/api/cursor/agents/$jobId")
    }

    suspend fun cursorFollowup(token: String, jobId: String, message: String): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("message", message) }
        authPost(token, "/api/cursor/agents/$jobId/followup", body)
    }

    suspend fun adminListNeeds(token: String, limit: Int = 100): JSONObject = withContext(Dispatchers.IO) {
        // The limit is written into the query string as a decimal number.
        authGet(token, "/api/admin/needs?limit=$limit")
    }

    suspend fun adminListUsers(token: String, limit: Int = 100): JSONObject = withContext(Dispatchers.IO) {
        authGet(token, "/api/admin/users?limit=$limit")
    }

    suspend fun adminListPayOrders(
        token: String,
        status: String = "pending",
        limit: Int = 50,
    ): JSONObject = withContext(Dispatchers.IO) {
        val q =
            buildString {
                append("/api/paycode/admin/orders?limit=$limit")
                if (status.isNotBlank()) append("&status=$status")
            }
        authGet(token, q)
    }

    suspend fun adminConfirmPayOrder(token: String, orderNo: String): JSONObject = withContext(Dispatchers.IO) {
        // Surrounding whitespace is trimmed from orderNo before it is placed in the path.
        val path = "/api/paycode/admin/orders/${orderNo.trim()}/paid"
        // An empty JSON object is posted, because the order number in the path carries all the
        // input.
        authPost(token, path, JSONObject())
    }

    /**
     * Returns Unit. A successful response body is discarded, and the body is read only to build
     * the error message.
     */
    suspend fun deleteBook(token: String, bookId: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$BASE_URL/api/books/$bookId")
            .addHeader("Authorization", "Bearer $token")
            .delete()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val text = resp.body?.string() ?: ""
                throw ApiException(resp.code, parseErrorDetail(text, resp.code))
            }
        }
    }

    /**
     * Blocking authenticated GET shared by the suspend wrappers above. It is internal so other
     * code in the module can call it, also from a background thread.
     */
    internal fun authGet(token: String, path: String): JSONObject {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        return executeJson(req)
    }

    /**
     * POST counterpart of authGet. The body is serialized once with toString and sent as UTF-8
     * JSON.
     */
    private fun authPost(token: String, path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        return executeJson(req)
    }

    internal fun parseBookList(json: JSONObject): List<BookItem> {
        // getJSONArray throws JSONException when "items" is missing or not an array. The books
        // keep the server's order.
        val arr = json.getJSONArray("items")
        return (0 until arr.length()).map { BookItem.fromJson(arr.getJSONObject(it)) }
    }

    private suspend fun postMessage(path: String, body: JSONObject): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        val json = executeJson(req)
        // optString returns the fallback only when "message" is absent or null. Other values are
        // converted to text.
        json.optString("message", "完成")
    }

    private suspend fun postToken(path: String, body: JSONObject): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$BASE_URL$path")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        val json = executeJson(req)
        // getString throws when the token is missing, so login either returns a token or fails.
        json.getString("access_token")
    }

    /**
     * Blocking core of every JSON call: one request, one fully read body, and either a parsed
     * object or an ApiException carrying the HTTP status code.
     */
    internal fun executeJson(request: Request): JSONObject {
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, parseErrorDetail(text, resp.code))
            }
            // A blank success body, such as a 204 response, becomes an empty object. A non-blank
            // body that isn't a JSON object throws JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Examples: {"detail":"bad code"} gives "bad code". A JSON object whose detail is a list or
     * missing gives the whole text. Plain text "oops" gives "oops" through the catch. An empty
     * body with code 500 gives the fallback message containing 500, because JSONObject("") throws.
     */
    internal fun parseErrorDetail(text: String, code: Int): String = try {
        val json = JSONObject(text)
        val detail = json.opt("detail")
        if (detail is String) detail else text
    } catch (_: Exception) {
        text.ifBlank { "请求失败 ($code)" }
    }
}
