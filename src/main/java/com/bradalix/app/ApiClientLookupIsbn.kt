/*
 * Looks up an ISBN via authGet after keeping only digits and x/X, so 0-306-40615-2 becomes
 * 0306406152.
 */
package com.bradalix.app

import org.json.JSONObject

internal suspend fun ApiClient.lookupIsbnRequest(isbn: String, token: String): JSONObject {
    val clean = isbn.filter { it.isDigit() || it == 'X' || it == 'x' }
    return authGet(token, "/api/books/isbn/$clean")
}
