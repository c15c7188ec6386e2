/*
 * Handles lost sessions by clearing stored tokens, opening the login screen in a fresh task and
 * closing the calling activity. isAuthError decides which failures count.
 */
package com.bradalix.app

import android.app.Activity
import android.content.Intent

object AuthNav {
    // Guards against starting the login screen twice when several calls fail at once
    @Volatile
    private var redirecting = false

    fun onUnauthorized(activity: Activity, tokenStore: TokenStore): Boolean {
        if (redirecting) return true
        redirecting = true
        tokenStore.clear()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
        redirecting = false
        return true
    }

    fun isAuthError(code: Int, message: String?): Boolean {
        // Any 401 is an auth error. Other codes count only if the message contains one of three
        // fixed phrases, and a null message matches none.
        if (code == 401) return true
        val m = message.orEmpty()
        return m.contains("登录") || m.contains("令牌") || m.contains("重新登录")
    }
}
