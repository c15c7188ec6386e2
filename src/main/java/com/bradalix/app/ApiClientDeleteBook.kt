/*
 * Sends an authenticated DELETE for one book by id; the executeJson result is not used.
 */
package com.bradalix.app

import okhttp3.Request

internal suspend fun ApiClient.deleteBookRequest(bookId: String, token: String) {
    val req = Request.Builder()
        .url("${BuildConfig.API_BASE_URL}/api/books/$bookId")
        .addHeader("Authorization", "Bearer $token")
        .delete()
        .build()
    executeJson(req)
}
