/*
 * Shows pending admin orders in a RecyclerView and reports which row's confirm button was tapped.
 * The caller pushes a whole list through submit, binding copies each row's fields into the
 * inflated row layout, and onConfirm receives that row's order number.
 */
package com.bradalix.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bradalix.app.databinding.ItemAdminOrderRowBinding

class AdminOrderAdapter(
    private val onConfirm: (String) -> Unit,
) : RecyclerView.Adapter<AdminOrderAdapter.VH>() {
    private val items = mutableListOf<AdminOrderRow>()

    /**
     * Copies the rows into the adapter's own list, so later changes to the caller's list don't
     * show until the next submit. Every row is then redrawn.
     */
    fun submit(list: List<AdminOrderRow>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemAdminOrderRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        holder.binding.orderNoText.text = row.orderNo
        holder.binding.titleText.text = row.title
        // For amount 12.5 this shows "¥12.50 · " followed by createdAt exactly as given.
        holder.binding.metaText.text = "¥${"%.2f".format(row.amount)} · ${row.createdAt}"
        // The listener is set on every bind because holders are recycled, and the lambda captures
        // the order number of the row bound here.
        holder.binding.btnConfirm.setOnClickListener { onConfirm(row.orderNo) }
    }

    override fun getItemCount(): Int = items.size

    class VH(val binding: ItemAdminOrderRowBinding) : RecyclerView.ViewHolder(binding.root)
}
