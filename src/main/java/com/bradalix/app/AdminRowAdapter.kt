/*
 * Shows generic three-text admin rows in a RecyclerView. The caller replaces the whole list
 * through submit, and each bind copies title, subtitle and meta into the row layout; rows handle
 * no clicks.
 */
package com.bradalix.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bradalix.app.databinding.ItemAdminRowBinding

class AdminRowAdapter : RecyclerView.Adapter<AdminRowAdapter.VH>() {
    private val items = mutableListOf<AdminRow>()

    /**
     * Keeps its own copy of the rows and redraws all of them, so a new list fully replaces the old
     * one.
     */
    fun submit(list: List<AdminRow>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemAdminRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        holder.binding.titleText.text = row.title
        holder.binding.subtitleText.text = row.subtitle
        holder.binding.metaText.text = row.meta
    }

    override fun getItemCount(): Int = items.size

    class VH(val binding: ItemAdminRowBinding) : RecyclerView.ViewHolder(binding.root)
}
