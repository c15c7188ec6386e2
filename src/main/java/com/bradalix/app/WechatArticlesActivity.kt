/*
 * Shows a list of articles fetched through ApiClient, lets the user start a server sync, and opens
 * a detail dialog for a tapped item. onCreate wires the toolbar, the RecyclerView with its adapter
 * and the sync button, then starts two independent coroutines: one fills the account hint and the
 * other loads the list using the current query text. syncAndLoad and loadList share the progress
 * bar and sync button through setLoading. All network calls run in lifecycleScope, so they are
 * cancelled when the activity is destroyed.
 */
package com.bradalix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

import org.json.JSONArray

/** 公众号文章列表（同步 + 关键词搜索）。 */
class WechatArticlesActivity : AppCompatActivity() {
    private val api = ApiClient()
    /**
     * Assigned in onCreate before loadList is first called, since the list coroutine calls submit
     * on it.
     */
    private lateinit var adapter: WechatArticleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_articles)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        adapter = WechatArticleAdapter { item -> showDetail(item) }
        findViewById<RecyclerView>(R.id.articleList).apply {
            layoutManager = LinearLayoutManager(this@WechatArticlesActivity)
            // The qualifier is needed because inside apply a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@WechatArticlesActivity.adapter
        }

        findViewById<MaterialButton>(R.id.syncButton).setOnClickListener { syncAndLoad() }

        loadAccount()
        loadList(syncFirst = false)
    }

    private fun loadAccount() {
        lifecycleScope.launch {
            try {
                val info = api.wechatAccountInfo()
                findViewById<TextView>(R.id.accountHint).text =
                    "公众号：${info.optString("name", "示例公众号")} · ${info.optString("hint", "")}"
            } catch (_: Exception) {
                // Any failure, network or parsing, falls back to the string resource; a reply
                // without a name key uses the inline default instead.
                findViewById<TextView>(R.id.accountHint).text = getString(R.string.wechat_account_fallback)
            }
        }
    }

    private fun syncAndLoad() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = api.syncWechatArticles()
                val synced = result.optInt("synced", 0)
                val inserted = result.optInt("inserted", 0)
                Toast.makeText(
                    this@WechatArticlesActivity,
                    "已同步 $synced 篇（新增 $inserted）",
                    Toast.LENGTH_SHORT,
                ).show()
                // Loading is not cleared here on success: loadList sets it again and clears it in
                // its finally block, so the button stays disabled from the sync through the
                // reload.
                loadList(syncFirst = false)
            } catch (e: ApiException) {
                Toast.makeText(this@WechatArticlesActivity, e.message, Toast.LENGTH_LONG).show()
                setLoading(false)
            } catch (e: Exception) {
                Toast.makeText(
                    this@WechatArticlesActivity,
                    "同步失败: ${e.message}",
                    Toast.LENGTH_LONG,
                ).show()
                setLoading(false)
            }
        }
    }

    private fun loadList(@Suppress("UNUSED_PARAMETER") syncFirst: Boolean) {
        // A missing or blank query becomes an empty string, which is still passed to the list
        // request.
        val query = findViewById<TextInputEditText>(R.id.queryInput).text?.toString()?.trim().orEmpty()
        setLoading(true)
        lifecycleScope.launch {
            try {
                val body = api.listWechatArticles(query)
                // A reply without an items array is treated as empty, so the empty view appears
                // instead of an error.
                val arr = body.optJSONArray("items") ?: JSONArray()
                val items = buildList {
                    for (i in 0 until arr.length()) {
                        add(WechatArticleItem.fromJson(arr.getJSONObject(i)))
                    }
                }
                adapter.submit(items)
                // With zero items the list is hidden and emptyText shown; with one or more it is
                // the other way round.
                findViewById<RecyclerView>(R.id.articleList).visibility =
                    if (items.isEmpty()) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.emptyText).visibility =
                    if (items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // On failure the adapter keeps whatever list it showed before.
                Toast.makeText(this@WechatArticlesActivity, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun showDetail(item: WechatArticleItem) {
        lifecycleScope.launch {
            try {
                val detail = api.getWechatArticle(item.id)
                // Each field falls back to the value from the tapped list item when the detail
                // reply lacks that key.
                val body = detail.optString("content_text", item.summary)
                val url = detail.optString("url", item.url)
                val dialog = AlertDialog.Builder(this@WechatArticlesActivity)
                    .setTitle(detail.optString("title", item.title))
                    .setMessage(body)
                    .setPositiveButton("关闭", null)
                // The button that opens the article in an external viewer is added only when a
                // non-blank url exists.
                if (url.isNotBlank()) {
                    dialog.setNeutralButton("原文") { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                dialog.show()
            } catch (e: Exception) {
                Toast.makeText(this@WechatArticlesActivity, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Disabling the sync button while loading keeps a second sync from starting on top of a
     * running one.
     */
    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility =
            if (loading) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.syncButton).isEnabled = !loading
    }
}
