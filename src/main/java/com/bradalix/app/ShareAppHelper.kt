/*
 * Shares the app as plain text built from two build-time URLs through the system chooser, or opens
 * the share page URL with whatever app handles ACTION_VIEW.
 */
package com.bradalix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri

object ShareAppHelper {

    fun shareApp(activity: Activity) {
        val text = activity.getString(
            R.string.share_app_message,
            BuildConfig.APP_SHARE_PAGE_URL,
            BuildConfig.APP_DOWNLOAD_URL,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_app_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in createChooser shows the app picker every time instead of using a
        // remembered default.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share_app)))
    }

    fun openDownloadPage(activity: Activity) {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.APP_SHARE_PAGE_URL)),
        )
    }
}
