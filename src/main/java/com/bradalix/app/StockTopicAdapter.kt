/*
 * Shows a list of topics in a RecyclerView, with each row showing rank and title, tag and source,
 * and summary, and opening the topic's link when tapped. Callers replace the whole list through
 * submit, which copies the entries into the adapter's own list. Binding then reads that list by
 * position.
 */
package com.bradalix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class StockTopicAdapter : RecyclerView.Adapter<StockTopicAdapter.VH>() {
    private val items = mutableListOf<StockTopic>()

    class VH(view: View) : RecyclerView.ViewHolder(view)

    fun submit(list: List<StockTopic>) {
        items.clear()
        items.addAll(list)
        // The new list is never compared with the old one, so every visible row rebinds.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Passing false for attachToRoot leaves attaching the row to RecyclerView.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_stock_topic, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.itemView.findViewById<TextView>(R.id.topicTitle).text = "${t.rank}. ${t.title}"
        holder.itemView.findViewById<TextView>(R.id.topicMeta).text = "[${t.tag}] ${t.source}"
        holder.itemView.findViewById<TextView>(R.id.topicSummary).text = t.summary
        // The listener captures this row's topic and is replaced on each rebind. A blank URL, or one
        // that no app can open, makes the tap do nothing.
        holder.itemView.setOnClickListener {
            if (t.url.isNotBlank()) {
                try {
                    holder.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(t.url)))
                } catch (_: ActivityNotFoundException) {
                }
            }
        }
    }
}
