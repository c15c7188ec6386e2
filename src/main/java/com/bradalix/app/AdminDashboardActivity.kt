/*
 * Shows an admin console with three tabs: submitted needs, registered users and payment orders. It
 * opens only after the API confirms that the signed-in account's email matches ADMIN_EMAIL.
 * onCreate reads the stored token, wires the tab group and the manual order-number field, then
 * runs that identity check, whose success triggers the first updateTabUi and load. Each tab switch
 * calls updateTabUi to swap the adapter and input box, then load, which fetches JSON and parses it
 * into row objects for the matching adapter. confirmOrder posts a payment confirmation and reloads
 * the orders list when that tab is showing, and both it and load toggle the shared progress bar.
 */
package com.bradalix.app

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdminDashboardActivity : AppCompatActivity() {

    companion object {
        /**
         * Compared case-insensitively against the email that api.me returns, so a difference only
         * in letter case still passes.
         */
        const val ADMIN_EMAIL = "admin@mail.example"
    }

    private val api = ApiClient()
    private lateinit var tokenStore: TokenStore
    private lateinit var rowAdapter: AdminRowAdapter
    private lateinit var orderAdapter: AdminOrderAdapter
    /**
     * Selects which list is shown; updateTabUi and load read it, and a finished load compares
     * against it again to spot stale results. It starts at NEEDS, which matches the else branch of
     * the tab listener.
     */
    private var currentTab = Tab.NEEDS
    /**
     * Copied from the stored token in onCreate so that the tab listener and confirmOrder can use
     * it outside that method; it stays empty only if onCreate returned early.
     */
    private var authToken: String = ""

    private enum class Tab { NEEDS, USERS, ORDERS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)
        val token = tokenStore.getToken()
        // With no token, the activity leaves through AuthNav before setContentView, so none of the
        // view or adapter lookups below run.
        if (token == null) {
            AuthNav.onUnauthorized(this, tokenStore)
            return
        }
        authToken = token

        setContentView(R.layout.activity_admin_dashboard)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        rowAdapter = AdminRowAdapter()
        orderAdapter = AdminOrderAdapter(onConfirm = { orderNo -> confirmOrder(orderNo) })
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<MaterialButtonToggleGroup>(R.id.tabGroup).addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            currentTab = when (checkedId) {
                R.id.tabUsers -> Tab.USERS
                R.id.tabOrders -> Tab.ORDERS
                else -> Tab.NEEDS
            }
            updateTabUi()
            load(authToken)
        }

        findViewById<MaterialButton>(R.id.btnConfirmInput).setOnClickListener {
            // Null text becomes an empty string and surrounding whitespace is trimmed before the
            // blank check, so input of only spaces shows the hint instead of calling the API.
            val orderNo = findViewById<TextInputEditText>(R.id.orderNoInput).text?.toString()?.trim().orEmpty()
            if (orderNo.isBlank()) {
                Toast.makeText(this, R.string.admin_order_input_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            confirmOrder(orderNo)
        }

        // Only the admin account may use this screen
        lifecycleScope.launch {
            try {
                val me = api.me(token)
                val email = me.optString("email")
                // optString yields an empty string when the field is absent, and that never equals
                // the admin email, so such a response also closes the screen.
                if (!email.equals(ADMIN_EMAIL, ignoreCase = true)) {
                    Toast.makeText(this@AdminDashboardActivity, R.string.admin_forbidden, Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
                updateTabUi()
                load(token)
            } catch (e: ApiException) {
                Toast.makeText(this@AdminDashboardActivity, e.message, Toast.LENGTH_LONG).show()
                finish()
            } catch (e: Exception) {
                Toast.makeText(this@AdminDashboardActivity, "加载失败", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun updateTabUi() {
        // The order-number box is shown only on the orders tab, the one tab whose rows relate to
        // confirmation.
        findViewById<View>(R.id.orderInputBox).visibility =
            if (currentTab == Tab.ORDERS) View.VISIBLE else View.GONE
        // Needs and users share rowAdapter, so switching between them replaces its rows on the
        // next submit; orders use their own adapter.
        findViewById<RecyclerView>(R.id.list).adapter =
            if (currentTab == Tab.ORDERS) orderAdapter else rowAdapter
    }

    private fun confirmOrder(orderNo: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val data = api.adminConfirmPayOrder(authToken, orderNo)
                // The toast carries the returned pack_password when it is present and non-blank;
                // otherwise it falls back to a message naming the order number.
                val pwd = data.optString("pack_password", "")
                val msg = if (pwd.isNotBlank()) {
                    getString(R.string.admin_order_confirmed, pwd)
                } else {
                    "已确认 $orderNo"
                }
                Toast.makeText(this@AdminDashboardActivity, msg, Toast.LENGTH_LONG).show()
                findViewById<TextInputEditText>(R.id.orderNoInput).text?.clear()
                // The other tabs do not list orders, so only the orders tab is refreshed after a
                // confirmation.
                if (currentTab == Tab.ORDERS) load(authToken)
            } catch (e: ApiException) {
                Toast.makeText(this@AdminDashboardActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@AdminDashboardActivity, "确认失败: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun load(token: String) {
        setLoading(true)
        // Captured once so that the checks below compare against the tab that was active at launch
        // time.
        val tab = currentTab
        lifecycleScope.launch {
            try {
                // The tab is read when the load starts; rows that arrive after another tab was
                // chosen are dropped.
                when (tab) {
                    Tab.NEEDS -> {
                        val rows = parseNeeds(api.adminListNeeds(token))
                        // Returning here still runs the finally block, but its tab check leaves
                        // the progress bar to the newer load.
                        if (tab != currentTab) return@launch
                        rowAdapter.submit(rows)
                        showEmpty(rows.isEmpty())
                    }
                    Tab.USERS -> {
                        val rows = parseUsers(api.adminListUsers(token))
                        if (tab != currentTab) return@launch
                        rowAdapter.submit(rows)
                        showEmpty(rows.isEmpty())
                    }
                    Tab.ORDERS -> {
                        val rows = parseOrders(api.adminListPayOrders(token))
                        if (tab != currentTab) return@launch
                        orderAdapter.submit(rows)
                        showEmpty(rows.isEmpty())
                    }
                }
            } catch (e: ApiException) {
                Toast.makeText(this@AdminDashboardActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@AdminDashboardActivity, "加载失败: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Only a load for the tab still on screen hides the progress bar; a stale one
                // leaves it shown for the load that replaced it.
                if (tab == currentTab) setLoading(false)
            }
        }
    }

    private fun showEmpty(empty: Boolean) {
        findViewById<TextView>(R.id.emptyText).visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun parseNeeds(json: JSONObject): List<AdminRow> {
        // A missing or non-array items field gives an empty list, which load shows as the
        // empty-state text.
        val arr = json.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx)
            // The title joins the category label with the pain text. Meta prefers created_at, then
            // ts, then an empty string: an item with category "book" and only ts "x" gets the book
            // label in its title and "x" as meta.
            AdminRow(
                title = "[${categoryLabel(o.optString("category"))}] ${o.optString("pain")}",
                subtitle = contactLine(o.optString("contact")),
                meta = o.optString("created_at", o.optString("ts", "")),
            )
        }
    }

    private fun parseUsers(json: JSONObject): List<AdminRow> {
        val arr = json.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx)
            // A missing credit_score shows as 0 in meta.
            AdminRow(
                title = "${o.optString("nickname")} · ${o.optString("email")}",
                subtitle = contactLine(o.optString("contact")),
                meta = "注册 ${o.optString("created_at")} · 信用 ${o.optInt("credit_score", 0)}",
            )
        }
    }

    private fun parseOrders(json: JSONObject): List<AdminOrderRow> {
        val arr = json.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx)
            // An absent amount becomes 0.0, an absent title takes the default label, and orderNo
            // is empty when order_no is missing.
            AdminOrderRow(
                orderNo = o.optString("order_no"),
                title = o.optString("title", "资料"),
                amount = o.optDouble("amount", 0.0),
                createdAt = o.optString("created_at"),
            )
        }
    }

    /**
     * Any code other than book, etf or learn, including an empty one, gets the catch-all label.
     */
    private fun categoryLabel(code: String): String = when (code) {
        "book" -> "换书"
        "etf" -> "ETF/炒股"
        "learn" -> "学习"
        else -> "其他"
    }

    private fun contactLine(contact: String): String {
        // A blank contact, including the empty string optString gives for a missing field, is
        // shown with the not-filled label instead of an empty value.
        return if (contact.isBlank()) "联系方式：未填写" else "联系方式：$contact"
    }
}
