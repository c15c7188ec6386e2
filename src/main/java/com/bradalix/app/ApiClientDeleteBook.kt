package com.bradalix.app

import okhttp3.Request

internal suspend fun ApiClient.deleteBookRequest(bookId: String, token: String) {
    val req = Request.Builder()
        .url("http://203.0.113.10:8000/api/books/$bookId")
        .addHeader("Authorization", "Bearer $token")
        .delete()
        .build()
    executeJson(req)
}
