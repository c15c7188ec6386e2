/*
 * Shows WechatArticleItem rows in a RecyclerView and forwards row taps to the onOpen callback.
 * submit replaces the whole list. onBindViewHolder looks up its views on each bind and builds the
 * meta line from the publish time and tags. VH is a plain holder with no cached fields.
 */
package com.bradalix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WechatArticleAdapter(
    private val onOpen: (WechatArticleItem) -> Unit
) : RecyclerView.Adapter<WechatArticleAdapter.VH>() {

    private val items = mutableListOf<WechatArticleItem>()

    /**
     * The elements are copied into the private list, so later changes to the caller's list do not
     * affect the rows. Every row is redrawn, with no diffing.
     */
    fun submit(list: List<WechatArticleItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wechat_article, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.articleTitle).text = item.title

        holder.itemView.findViewById<TextView>(R.id.articleSummary).text = item.summary

        // ETF codes are joined with ", ". At most the first three keywords are joined with " · ",
        // and a marker is added when source equals "draft". Empty parts are skipped.
        val tags = buildList {
            if (item.etfCodes.isNotEmpty()) {
                add("ETF: " + item.etfCodes.joinToString())
            }
            if (item.keywords.isNotEmpty()) {
                add(item.keywords.take(3).joinToString(" · "))
            }
            if (item.source == "draft") {
                add("草稿")
            }
        }.joinToString("  ")

        // publishTime is read as seconds; the 1000L turns it into milliseconds as a Long. Zero or
        // negative values give no time text.
        val time = if (item.publishTime > 0) {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(Date(item.publishTime * 1000L))
        } else ""

        holder.itemView.findViewById<TextView>(R.id.articleMeta).text =
            listOf(time, tags).filter { it.isNotBlank() }.joinToString("  ·  ")

        // The listener is set again on every bind, so a recycled row opens its current item.
        holder.itemView.setOnClickListener { onOpen(item) }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view)
}
