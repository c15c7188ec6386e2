/*
 * Hosts the main screen for a logged-in user. With no stored token it goes straight to login;
 * otherwise it shows two BookListFragment pages in a ViewPager2 with matching tabs and an add
 * button. After setup, a coroutine asks the api for the current account, sets showAdminMenu and
 * invalidates the options menu so onPrepareOptionsMenu applies the new visibility. The options
 * menu opens other screens, the contact dialog or logout. Each onResume checks login again and
 * refreshes every BookListFragment that the fragment manager holds.
 */
package com.bradalix.app

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var tokenStore: TokenStore
    private lateinit var pager: ViewPager2
    /**
     * Starts false, so the admin entry stays hidden until the account lookup in onCreate succeeds;
     * any failure in that lookup leaves it false.
     */
    private var showAdminMenu = false
    val api = ApiClient()

    /**
     * The adapter creates these two instances; after a recreate it restores its own. Index 0 must
     * stay DISCOVER because the tab titles key off position 0.
     */
    val fragments = listOf(
        BookListFragment.newInstance(BookListFragment.Mode.DISCOVER),
        BookListFragment.newInstance(BookListFragment.Mode.MINE)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)
        // Returning before setContentView means pager, tabs and the button listener are never set
        // up on this path.
        if (!tokenStore.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        pager = findViewById(R.id.pager)
        // The adapter is bound to this activity's fragment manager and hands out the prebuilt
        // instances by position.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = fragments.size
            override fun createFragment(position: Int): Fragment = fragments[position]
        }
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // Position 0 gets the discover title and every other position gets the mine title, so the
        // tab labels depend on the list order.
        TabLayoutMediator(tabs, pager) { tab, pos ->
            tab.text = getString(if (pos == 0) R.string.tab_discover else R.string.tab_mine)
        }.attach()

        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddBookActivity::class.java))
        }

        // Show the admin menu entry only for the admin account
        lifecycleScope.launch {
            // Without a token no lookup is made, and the admin item stays hidden.
            val token = tokenStore.getToken() ?: return@launch
            try {
                val me = api.me(token)
                // The comparison ignores case, so an email that differs from the admin address
                // only in letter case still shows the menu.
                showAdminMenu = me.optString("email").equals(AdminDashboardActivity.ADMIN_EMAIL, ignoreCase = true)
                // This forces onPrepareOptionsMenu to run again, so it reads the updated flag.
                invalidateOptionsMenu()
            } catch (_: Exception) {
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem can return null, and the safe call then skips the visibility change.
        menu.findItem(R.id.action_admin)?.isVisible = showAdminMenu
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_contact -> showContactDialog()
            R.id.action_share_app -> ShareAppHelper.shareApp(this)
            R.id.action_contact_author -> ContactAuthorHelper.show(this)
            R.id.action_stock_news ->
                startActivity(Intent(this, StockNewsActivity::class.java))
            R.id.action_wechat_articles ->
                startActivity(Intent(this, WechatArticlesActivity::class.java))
            R.id.action_toutiao_finance ->
                startActivity(Intent(this, ToutiaoFinanceActivity::class.java))
            R.id.action_cursor_agent ->
                startActivity(Intent(this, CursorAgentActivity::class.java))
            R.id.action_admin ->
                startActivity(Intent(this, AdminDashboardActivity::class.java))
            // The token is cleared before login opens, so a later isLoggedIn check fails and this
            // screen redirects again.
            R.id.action_logout -> {
                tokenStore.clear()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
        // Every branch falls through to the superclass result instead of returning true itself.
        return super.onOptionsItemSelected(item)
    }

    private fun showContactDialog() {
        // Without a stored token the dialog is not shown at all.
        val token = tokenStore.getToken() ?: return
        val input = EditText(this).apply {
            hint = getString(R.string.contact_example)
            // Prefills the field with the last contact saved on this device, or leaves it empty.
            setText(getSharedPreferences("book_exchange", MODE_PRIVATE).getString("saved_contact", ""))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_contact)
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val contact = input.text.toString().trim()
                // The local save happens before the server call and whatever its outcome, so the
                // next prefill shows this entry even if the upload fails.
                getSharedPreferences("book_exchange", MODE_PRIVATE)
                    .edit()
                    .putString("saved_contact", contact)
                    .apply()
                lifecycleScope.launch {
                    try {
                        api.updateContact(token, contact)
                        Toast.makeText(this@MainActivity, "联系方式已保存", Toast.LENGTH_SHORT).show()
                    } catch (e: ApiException) {
                        // Auth errors go to the login screen. Other errors show their message.
                        if (AuthNav.isAuthError(e.code, e.message)) {
                            AuthNav.onUnauthorized(this@MainActivity, tokenStore)
                        } else {
                            Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // If the token has been cleared since creation, control goes to AuthNav and the lists are
        // not refreshed.
        if (!tokenStore.isLoggedIn()) {
            AuthNav.onUnauthorized(this, tokenStore)
            return
        }
        // Every resume reloads both lists, as the fragment manager holds them.
        supportFragmentManager.fragments.filterIsInstance<BookListFragment>().forEach { it.refresh() }
    }
}
