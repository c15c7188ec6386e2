/*
 * Fetches the finance top-ten JSON without an Authorization header.
 */
package com.bradalix.app

import okhttp3.Request
import org.json.JSONObject

internal suspend fun ApiClient.fetchToutiaoFinanceTop10Request(refresh: Boolean): JSONObject {
    // Only a true flag adds the query; false sends no parameters.
    val suffix = if (refresh) "?refresh=true" else ""
    val request = Request.Builder()
        .url("${BuildConfig.API_BASE_URL}/api/toutiao/finance/top10$suffix")
        .get()
        .build()
    return executeJson(request)
}
