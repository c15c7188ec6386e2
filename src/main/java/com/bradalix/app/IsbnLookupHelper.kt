/*
 * Fetches book details for an ISBN from the service at BuildConfig.ISBN_LOOKUP_URL and repackages
 * them into a small JSON object. The request runs on the IO dispatcher. Every failure path returns
 * null: an HTTP error, an unknown ISBN or an exception.
 */
package com.bradalix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Looks an ISBN up in a public keyless book-metadata service, without the app's server. */
object IsbnLookupHelper {
    /**
     * One client serves all lookups, and callTimeout bounds the whole call, including reading the
     * body.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /** Returns {found, title, author, cover_url}, or null when the service knows no such book. */
    suspend fun lookup(isbn: String): JSONObject? = withContext(Dispatchers.IO) {
        // Keeps digits and the ISBN-10 check character, so "978-7-5366-9293-0" becomes
        // "9787536692930". The same cleaned code is used again as the key when reading the answer.
        val clean = isbn.filter { it.isDigit() || it == 'X' || it == 'x' }
        val req = Request.Builder()
            .url("${BuildConfig.ISBN_LOOKUP_URL}/api/books?bibkeys=ISBN:$clean&format=json&jscmd=data")
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // The answer is keyed by "ISBN:" plus the cleaned code, and a missing key means
                // the book is unknown. Returning from inside use still closes the response.
                val book = JSONObject(resp.body?.string().orEmpty()).optJSONObject("ISBN:$clean")
                    ?: return@withContext null
                val authors = book.optJSONArray("authors")
                val cover = book.optJSONObject("cover")
                JSONObject().apply {
                    put("found", true)
                    put("title", book.optString("title", ""))
                    // Author names are joined with ", ". A missing authors array gives an empty
                    // string.
                    put("author", (0 until (authors?.length() ?: 0)).joinToString(", ") {
                        authors!!.getJSONObject(it).optString("name")
                    })
                    // Prefers the medium cover, then the large one, and otherwise an empty string.
                    put("cover_url", cover?.optString("medium", cover.optString("large", "")).orEmpty())
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
