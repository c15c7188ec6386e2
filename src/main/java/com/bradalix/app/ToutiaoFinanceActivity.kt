/*
 * Shows a finance topic preview fetched through ApiClient and lets the user publish those topics
 * to WeChat. onCreate wires the toolbar and buttons, then starts a load. loadPreview and
 * publishToWechat each call setLoading(true), run their request in lifecycleScope, report failures
 * with a Toast, and call setLoading(false) in finally. While a request runs, the refresh and
 * publish buttons are disabled. bindBrief turns the fetched JSON into header text and StockTopic
 * items for the adapter.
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
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

class ToutiaoFinanceActivity : AppCompatActivity() {
    private val api = ApiClient()
    private val adapter = StockTopicAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toutiao_finance)
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.topicList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<MaterialButton>(R.id.refreshButton).setOnClickListener {
            loadPreview(refresh = true)
        }
        findViewById<MaterialButton>(R.id.publishButton).setOnClickListener {
            publishToWechat()
        }

        // A load starts on every onCreate, not only after the refresh button is tapped.
        loadPreview(refresh = true)
    }

    private fun loadPreview(refresh: Boolean) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val json = api.fetchToutiaoFinanceTop10(refresh)
                bindBrief(json)
            } catch (e: ApiException) {
                Toast.makeText(this@ToutiaoFinanceActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // An exception's message can be null, so a fixed failure text is used instead.
                Toast.makeText(this@ToutiaoFinanceActivity, e.message ?: "抓取失败", Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun publishToWechat() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = api.publishToutiaoFinanceTop10()
                val total = result.optInt("total", 0)
                val drafts = result.optInt("draft_only", 0)
                // The computed text is only a fallback: optString returns the server's "message"
                // when that key is present, so drafts=2, total=5 shows the draft text only if no
                // message is sent.
                val msg = when {
                    drafts > 0 -> "已创建 $drafts 篇草稿（共 $total 篇），请到微信公众平台草稿箱发布"
                    else -> "已提交 $total 篇"
                }.let { result.optString("message", it) }
                Toast.makeText(this@ToutiaoFinanceActivity, msg, Toast.LENGTH_LONG).show()
            } catch (e: ApiException) {
                Toast.makeText(this@ToutiaoFinanceActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ToutiaoFinanceActivity, e.message ?: "发布失败", Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun bindBrief(json: JSONObject) {
        val title = json.optString("article_title", "")
        val digest = json.optString("digest", "")
        val updated = json.optString("updated_at", "")
        val timeLabel = formatUpdated(updated)

        val array = json.optJSONArray("topics")
        val topics = mutableListOf<StockTopic>()
        if (array != null) {
            for (i in 0 until array.length()) {
                topics.add(StockTopic.fromJson(array.getJSONObject(i)))
            }
        }
        // If "count" is missing it falls back to the parsed list size, so a server-sent count can
        // differ from the number of rows shown.
        val count = json.optInt("count", topics.size)

        findViewById<TextView>(R.id.briefTitle).apply {
            text = title
            visibility = if (title.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.briefDigest).apply {
            text = buildString {
                if (timeLabel.isNotBlank()) append(timeLabel).append("\n")
                append("共 $count 篇股票全文 · 每篇单独发公众号\n")
                append(digest)
            }
            // The digest view stays hidden when both digest and time label are blank, even though
            // the count line would still have text.
            visibility = if (digest.isBlank() && timeLabel.isBlank()) View.GONE else View.VISIBLE
        }

        adapter.submit(topics)
        // The list and the empty text are toggled oppositely, so exactly one of them is visible
        // after each bind.
        findViewById<RecyclerView>(R.id.topicList).visibility =
            if (topics.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.emptyText).visibility =
            if (topics.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Returns "" for blank or unparseable input, which bindBrief treats as no label. The time is
     * formatted in the zone carried by the string, not converted to the device zone.
     */
    private fun formatUpdated(iso: String): String {
        if (iso.isBlank()) return ""
        return try {
            val zdt = ZonedDateTime.parse(iso)
            "更新：${zdt.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))}"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Disabling both buttons keeps a second tap from starting another request until the finally
     * block of the current one runs.
     */
    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.refreshButton).isEnabled = !on
        findViewById<MaterialButton>(R.id.publishButton).isEnabled = !on
    }
}
