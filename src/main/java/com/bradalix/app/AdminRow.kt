/*
 * Plain value rows for the admin lists: a generic three-line row and a pending order.
 */
package com.bradalix.app

data class AdminRow(
    val title: String,
    val subtitle: String,
    val meta: String,
)

data class AdminOrderRow(
    val orderNo: String,
    val title: String,
    val amount: Double,
    val createdAt: String,
)
