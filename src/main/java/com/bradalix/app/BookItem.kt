/*
 * Holds one book listing and builds it from a JSON object. The id and title keys are required, so
 * fromJson throws if either is missing; author, isbn and condition fall back to empty strings.
 */
package com.bradalix.app

import org.json.JSONObject

data class BookItem(
    val id: String,
    val title: String,
    val author: String,
    val isbn: String,
    val coverUrl: String?,
    val condition: String,
    val city: String?,
    val ownerNickname: String?,
    val ownerContact: String?,
    val description: String?
) {
    companion object {
        /**
         * Optional text fields map missing or blank values to null, so a city of "   " gives null,
         * while a missing author gives "".
         */
        fun fromJson(o: JSONObject) = BookItem(
            id = o.getString("id"),
            title = o.getString("title"),
            author = o.optString("author", ""),
            isbn = o.optString("isbn", ""),
            coverUrl = o.optString("cover_url").ifBlank { null },
            condition = o.optString("condition", ""),
            city = o.optString("city").ifBlank { null },
            ownerNickname = o.optString("owner_nickname").ifBlank { null },
            ownerContact = o.optString("owner_contact").ifBlank { null },
            description = o.optString("description").ifBlank { null }
        )
    }
}
