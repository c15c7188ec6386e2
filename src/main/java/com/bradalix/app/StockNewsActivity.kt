/*
 * Shows a stock news brief (title, digest and update time) and a list of topics fetched from the
 * API, along with a schedule hint. onCreate attaches the adapter, loads the hint and runs a first
 * fetch with refresh=false. The button refetches with refresh=true and the current query text. The
 * hint and brief requests run as independent lifecycleScope coroutines. fetch toggles the loading
 * state, and bindBrief rewrites the views from each JSON response. A failed fetch only shows a
 * toast and leaves the previous content on screen.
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
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class StockNewsActivity : AppCompatActivity() {

    private val api = ApiClient()
    /**
     * The adapter is held as a field, so each refetch submits a new list to the same adapter the
     * RecyclerView already uses.
     */
    private val adapter = StockTopicAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_news)

        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.topicList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<MaterialButton>(R.id.fetchButton).setOnClickListener { fetch(refresh = true) }
        loadScheduleHint()
        fetch(refresh = false)
    }

    private fun loadScheduleHint() {
        lifecycleScope.launch {
            try {
                val info = api.stockScheduleInfo()
                // A response without "label" clears the hint text. Any exception, including
                // ApiException, shows the fallback resource string instead.
                findViewById<TextView>(R.id.scheduleHint).text = info.optString("label", "")
            } catch (e: Exception) {
                findViewById<TextView>(R.id.scheduleHint).text = getString(R.string.stock_schedule_fallback)
            }
        }
    }

    private fun fetch(refresh: Boolean) {
        // A blank field is passed as an empty string after trimming.
        val query = findViewById<TextInputEditText>(R.id.queryInput).text?.toString().orEmpty().trim()
        setLoading(true)
        lifecycleScope.launch {
            try {
                val json = api.fetchStockBrief(refresh, query)
                bindBrief(json)
            } catch (e: ApiException) {
                Toast.makeText(this@StockNewsActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@StockNewsActivity, "抓取失败: ${e.message}", Toast.LENGTH_LONG).show()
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

        // The title view is hidden when the title is blank, so an empty title takes up no space.
        findViewById<TextView>(R.id.briefTitle).apply {
            text = title
            visibility = if (title.isBlank()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.briefDigest).apply {
            // When the timestamp parses, the label goes on its own line above the digest. If it is
            // missing or unparseable, only the digest is shown.
            text = buildString {
                if (timeLabel.isNotBlank()) {
                    append(timeLabel).append('\n')
                }
                append(digest)
            }
            visibility = if (digest.isNotBlank() || timeLabel.isNotBlank()) View.VISIBLE else View.GONE
        }

        // A missing or non-array "topics" value gives an empty list, which hides the list and
        // shows the no-match text. If an element is not an object, getJSONObject throws and fetch
        // shows a toast. By then the title and digest are already updated, but the list keeps its
        // old contents.
        val arr = json.optJSONArray("topics")
        val topics = mutableListOf<StockTopic>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                topics.add(StockTopic.fromJson(arr.getJSONObject(i)))
            }
        }
        adapter.submit(topics)
        findViewById<RecyclerView>(R.id.topicList).visibility =
            if (topics.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.emptyText).apply {
            visibility = if (topics.isEmpty()) View.VISIBLE else View.GONE
            if (topics.isEmpty()) text = getString(R.string.stock_no_match)
        }
    }

    /**
     * ZonedDateTime.parse needs an ISO string with an offset or zone, so a value without one
     * throws and returns an empty string. The label uses the parsed value's own zone, not the
     * device's zone.
     */
    private fun formatUpdated(iso: String): String {
        if (iso.isBlank()) return ""
        return try {
            val dt = ZonedDateTime.parse(iso)
            "更新：${dt.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))}"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Disabling the fetch button while loading stops a second tap from starting an overlapping
     * fetch.
     */
    private fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility =
            if (loading) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.fetchButton).isEnabled = !loading
    }
}
