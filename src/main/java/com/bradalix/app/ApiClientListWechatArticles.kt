/*
 * Lists article JSON from an unauthenticated endpoint, optionally filtered by a search query.
 */
package com.bradalix.app

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.listWechatArticlesRequest(query: String): JSONObject {
    // Whitespace-only queries count as blank, so no q parameter is sent.
    val suffix = if (query.isBlank()) {
        ""
    } else {
        val enc = URLEncoder.encode(query, "UTF-8")
        "?q=$enc"
    }
    val request = Request.Builder()
        .url("${BuildConfig.API_BASE_URL}/api/wechat/articles$suffix")
        .get()
        .build()
    return executeJson(request)
}
