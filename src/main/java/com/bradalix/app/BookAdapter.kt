/*
 * Shows books in a RecyclerView, binding each item_book row with title, author, a multi-line meta
 * block and a cover. submit replaces the whole list and redraws every row. The click and
 * long-press callbacks receive the bound BookItem.
 */
package com.bradalix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BookAdapter(
    private val showOwner: Boolean,
    private val onClick: ((BookItem) -> Unit)? = null,
    private val onDelete: ((BookItem) -> Unit)? = null
) : RecyclerView.Adapter<BookAdapter.VH>() {
    private val items = mutableListOf<BookItem>()

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list don't
     * reach the rows until submit is called again.
     */
    fun submit(list: List<BookItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val b = items[position]
        holder.itemView.findViewById<TextView>(R.id.titleText).text = b.title
        holder.itemView.findViewById<TextView>(R.id.authorText).text = b.author
        // Blank city or owner fields are dropped. With condition Good, city Lyon and showOwner
        // false, the text reads "Good · Lyon", then "ISBN …" on a second line.
        val meta = buildString {
            append(b.condition)
            if (!b.city.isNullOrBlank()) append(" · ${b.city}")
            append("\nISBN ${b.isbn}")
            if (showOwner && !b.ownerNickname.isNullOrBlank()) append("\n来自：${b.ownerNickname}")
            if (showOwner && !b.ownerContact.isNullOrBlank()) append("\n联系：${b.ownerContact}")
        }
        holder.itemView.findViewById<TextView>(R.id.metaText).text = meta
        CoverImage.loadListCover(
            holder.itemView.findViewById(R.id.coverImage),
            b.coverUrl
        )
        holder.itemView.setOnClickListener { onClick?.invoke(b) }
        // Long press is only consumed when a delete handler is set
        holder.itemView.setOnLongClickListener {
            onDelete?.invoke(b)
            onDelete != null
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view)
}
