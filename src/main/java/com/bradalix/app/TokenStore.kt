/*
 * Keeps a login token in private shared preferences with an expiry set on the client at save time,
 * and returns the token only until that expiry passes.
 */
package com.bradalix.app

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("book_exchange", Context.MODE_PRIVATE)

    fun getToken(): String? {
        val token = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        val expiresAt = prefs.getLong(KEY_EXPIRES, 0L)
        // An expiry of 0 means none was stored, so the token is kept. A past expiry wipes both
        // keys before returning null, so isLoggedIn can also clear them.
        if (expiresAt > 0L && System.currentTimeMillis() > expiresAt) {
            clear()
            return null
        }
        return token
    }

    fun saveToken(token: String) {
        // For example, a save at time T keeps the token readable until T plus 86,400,000 ms, which
        // is one day.
        val expiresAt = System.currentTimeMillis() + SESSION_MS
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_EXPIRES, expiresAt)
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_EXPIRES).apply()
    }

    fun isLoggedIn(): Boolean = getToken() != null

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_EXPIRES = "token_expires_at"
        /** 客户端侧登录会话有效期 */
        private const val SESSION_MS = 24L * 60 * 60 * 1000
    }
}
