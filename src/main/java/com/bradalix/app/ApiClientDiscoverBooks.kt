/*
 * Searches discoverable books; a blank query omits q, and the response is parsed into BookItem
 * values.
 */
package com.bradalix.app

import java.net.URLEncoder

internal suspend fun ApiClient.discoverBooksRequest(q: String, token: String): List<BookItem> {
    val encoded = URLEncoder.encode(q, Charsets.UTF_8.name())
    val url = if (q.isBlank()) "/api/books/discover" else "/api/books/discover?q=$encoded"
    return parseBookList(authGet(token, url))
}
