/*
 * Shows cursor agent jobs as rows of prompt, status label and a meta line, and calls onOpen with
 * the tapped row's item. submit swaps in a whole new list and redraws every row. hasActiveJobs
 * reports whether any job is still queued, starting or running.
 */
package com.bradalix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CursorAgentAdapter(
    private val onOpen: (CursorAgentItem) -> Unit,
) : RecyclerView.Adapter<CursorAgentAdapter.VH>() {

    /**
     * Owned by the adapter. submit copies entries in, so later changes to the caller's list are
     * not seen.
     */
    private val items = mutableListOf<CursorAgentItem>()

    fun submit(list: List<CursorAgentItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_cursor_job, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.jobPrompt).text = item.prompt
        holder.itemView.findViewById<TextView>(R.id.jobStatus).text = item.statusLabel
        // The time loses its T and is cut to 16 chars, so YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD
        // HH:MM. The " · " separator appears only after a time. The id is cut to 12 chars with "…"
        // appended even when shorter.
        val meta = buildString {
            if (item.updatedAt.isNotBlank()) {
                append(item.updatedAt.replace('T', ' ').take(16))
            }
            if (item.cursorAgentId.isNotBlank()) {
                if (isNotEmpty()) append(" · ")
                append(item.cursorAgentId.take(12)).append("…")
            }
        }
        holder.itemView.findViewById<TextView>(R.id.jobMeta).text = meta
        // The listener captures the item bound to this row at bind time.
        holder.itemView.setOnClickListener { onOpen(item) }
    }

    override fun getItemCount(): Int = items.size

    fun hasActiveJobs(): Boolean = items.any { it.isActive }

    class VH(view: View) : RecyclerView.ViewHolder(view)
}
