/*
 * Shows a dialog with the author's contact details, built by formatting three constants into
 * string resources. Tapping the email line opens a mailto intent. Tapping the ID line copies only
 * that ID. The positive button copies all three values as one formatted text. copy puts plain text
 * on the system clipboard under the label "contact" and confirms with a short toast.
 */
package com.bradalix.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object ContactAuthorHelper {

    private const val AUTHOR_EMAIL = "author@mail.example"
    private const val AUTHOR_WECHAT_OFFICIAL = "Sample Official Account"
    private const val AUTHOR_WECHAT_ID = "sample_wechat_id"

    fun show(activity: Activity) {
        // The view is inflated with a null parent because AlertDialog.setView attaches it later.
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_contact_author, null, false)

        val emailText = view.findViewById<TextView>(R.id.authorEmail)
        emailText.text = activity.getString(R.string.author_email_line, AUTHOR_EMAIL)
        emailText.setOnClickListener {
            // ACTION_SENDTO with a mailto Uri targets email apps only. If no such app is
            // installed, startActivity throws ActivityNotFoundException, and this code does not
            // catch it.
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$AUTHOR_EMAIL")))
        }

        view.findViewById<TextView>(R.id.authorWechatOfficial).text =
            activity.getString(R.string.author_official_line, AUTHOR_WECHAT_OFFICIAL)

        val wechatIdText = view.findViewById<TextView>(R.id.authorWechatId)
        wechatIdText.text = activity.getString(R.string.author_wechat_line, AUTHOR_WECHAT_ID)
        wechatIdText.setOnClickListener {
            copy(activity, AUTHOR_WECHAT_ID, activity.getString(R.string.author_wechat_copied))
        }

        // The positive button copies the text and then the dialog closes. The OK negative button
        // has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_contact_author)
            .setView(view)
            .setPositiveButton(R.string.author_copy_all) { _, _ ->
                copy(
                    activity,
                    activity.getString(
                        R.string.author_copy_all_text,
                        AUTHOR_EMAIL,
                        AUTHOR_WECHAT_OFFICIAL,
                        AUTHOR_WECHAT_ID,
                    ),
                    activity.getString(R.string.author_all_copied),
                )
            }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    private fun copy(context: Context, text: String, toast: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces whatever primary clip was on the clipboard before.
        cm.setPrimaryClip(ClipData.newPlainText("contact", text))
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }
}
