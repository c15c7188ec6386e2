/*
 * Lets a signed-in user send prompts to a remote agent service through ApiClient, lists their
 * jobs, and opens detail and follow-up dialogs for each job. onCreate checks for a stored token,
 * wires the views, and starts the config and job-list requests. onStart starts a five-second poll
 * and onStop cancels it, so the list only refreshes while the screen is visible. The configured
 * flag set by loadConfig and the adapter's current list are the shared state: the flag decides
 * whether submitting is allowed, and the list decides whether a poll makes a request. Auth
 * failures from the submit and list calls send the user to AuthNav.onUnauthorized.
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
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CursorAgentActivity : AppCompatActivity() {

    private val api = ApiClient()

    private lateinit var tokenStore: TokenStore
    private lateinit var adapter: CursorAgentAdapter
    /**
     * The single polling coroutine. It is null when stopped and is replaced on each startPolling
     * call.
     */
    private var pollJob: Job? = null
    /**
     * Stays false until loadConfig reads a true "configured" field. submitJob and setLoading both
     * check it, so a failed config call keeps submitting blocked.
     */
    private var configured = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)
        val token = tokenStore.getToken()
        // Without a token, control passes to AuthNav and returns before the layout or adapter
        // exist. The token check in onStart keeps it from touching them afterwards.
        if (token == null) {
            AuthNav.onUnauthorized(this, tokenStore)
            return
        }

        setContentView(R.layout.activity_cursor_agent)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // The token is captured here, so every tap opens the detail dialog with the same
        // credentials.
        adapter = CursorAgentAdapter { job -> showJobDetail(token, job) }
        findViewById<RecyclerView>(R.id.jobList).apply {
            layoutManager = LinearLayoutManager(this@CursorAgentActivity)
            adapter = this@CursorAgentActivity.adapter
        }

        findViewById<MaterialButton>(R.id.submitButton).setOnClickListener {
            submitJob(token)
        }
        findViewById<MaterialButton>(R.id.refreshButton).setOnClickListener {
            loadJobs(token)
        }

        // The two requests run concurrently and either may finish first. loadConfig enables the
        // submit button itself instead of relying on setLoading.
        loadConfig()
        loadJobs(token)
    }

    override fun onStart() {
        super.onStart()
        // Returns when no token is stored, which also covers the early return in onCreate where
        // adapter was never set.
        val token = tokenStore.getToken() ?: return
        startPolling(token)
    }

    override fun onStop() {
        // Stops polling while the screen is hidden. onStart restarts it.
        pollJob?.cancel()
        pollJob = null
        super.onStop()
    }

    private fun loadConfig() {
        lifecycleScope.launch {
            try {
                val cfg = api.cursorConfig()
                // A missing or non-boolean field counts as not configured.
                configured = cfg.optBoolean("configured", false)
                val hint = cfg.optString("hint", "")
                val repo = cfg.optString("default_repo_url", "")
                findViewById<TextView>(R.id.configHint).text = buildString {
                    append("云 Agent · ")
                    append(if (configured) "已就绪，关电脑也会继续在云端运行" else "服务器未配置 CURSOR_API_KEY")
                    if (repo.isNotBlank()) append("\n默认仓库：$repo")
                    // The server hint is shown only when the service is not ready.
                    if (hint.isNotBlank() && !configured) append("\n$hint")
                }
                findViewById<MaterialButton>(R.id.submitButton).isEnabled = configured
            } catch (e: Exception) {
                // configured keeps its previous value here, so submitting stays disabled after a
                // failed first load.
                findViewById<TextView>(R.id.configHint).text = getString(R.string.cursor_config_fallback)
            }
        }
    }

    private fun submitJob(token: String) {
        if (!configured) {
            Toast.makeText(this, R.string.cursor_not_configured, Toast.LENGTH_LONG).show()
            return
        }
        // Null text becomes empty and is trimmed. For example, " ab " becomes "ab", which has
        // length 2 and is rejected.
        val prompt = findViewById<TextInputEditText>(R.id.promptInput).text?.toString()?.trim().orEmpty()
        if (prompt.length < 3) {
            Toast.makeText(this, R.string.cursor_prompt_hint, Toast.LENGTH_SHORT).show()
            return
        }
        val autoPr = findViewById<MaterialCheckBox>(R.id.autoPrCheck).isChecked

        // Disables both buttons until the finally block runs, which prevents a double submit.
        setLoading(true)
        lifecycleScope.launch {
            try {
                val job = api.cursorStartAgent(token, prompt, autoPr)
                findViewById<TextInputEditText>(R.id.promptInput).text?.clear()
                Toast.makeText(
                    this@CursorAgentActivity,
                    getString(R.string.cursor_submitted, job.optString("status", "queued")),
                    Toast.LENGTH_SHORT,
                ).show()
                // Reloads the list so the new job shows up. loadJobs runs its own coroutine and
                // its own loading state.
                loadJobs(token)
            } catch (e: ApiException) {
                if (AuthNav.isAuthError(e.code, e.message)) {
                    AuthNav.onUnauthorized(this@CursorAgentActivity, tokenStore)
                } else {
                    Toast.makeText(this@CursorAgentActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CursorAgentActivity, e.message ?: "提交失败", Toast.LENGTH_LONG).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun loadJobs(token: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val data = api.cursorListJobs(token)
                val arr = data.optJSONArray("jobs")
                val items = mutableListOf<CursorAgentItem>()
                if (arr != null) {
                    // A missing "jobs" array produces an empty list, which clears the adapter and
                    // shows the empty text.
                    for (i in 0 until arr.length()) {
                        items.add(CursorAgentItem.fromJson(arr.getJSONObject(i)))
                    }
                }
                adapter.submit(items)
                // The list and the empty text are always toggled in opposite directions.
                findViewById<RecyclerView>(R.id.jobList).visibility =
                    if (items.isEmpty()) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.emptyText).visibility =
                    if (items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: ApiException) {
                if (AuthNav.isAuthError(e.code, e.message)) {
                    AuthNav.onUnauthorized(this@CursorAgentActivity, tokenStore)
                } else {
                    Toast.makeText(this@CursorAgentActivity, e.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CursorAgentActivity, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            } finally {
                setLoading(false)
            }
        }
    }

    private fun startPolling(token: String) {
        // onStart can run many times, so any earlier loop is cancelled to keep only one poller.
        pollJob?.cancel()
        // Every 5 s, silently refresh the list while any job is still running.
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll happens 5 s after start. Cancellation
                // ends the loop by throwing out of delay.
                delay(5000)
                // Checks the adapter's current list. When nothing is active, the loop keeps
                // ticking but sends no request.
                if (adapter.hasActiveJobs()) {
                    loadJobsQuiet(token)
                }
            }
        }
    }

    /**
     * Unlike loadJobs, this shows no spinner and no toasts and swallows every failure, auth errors
     * included. A missing "jobs" array leaves the current list unchanged instead of clearing it.
     */
    private suspend fun loadJobsQuiet(token: String) {
        try {
            val data = api.cursorListJobs(token)
            val arr = data.optJSONArray("jobs") ?: return
            val items = (0 until arr.length()).map { CursorAgentItem.fromJson(arr.getJSONObject(it)) }
            adapter.submit(items)
            findViewById<RecyclerView>(R.id.jobList).visibility =
                if (items.isEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.emptyText).visibility =
                if (items.isEmpty()) View.VISIBLE else View.GONE
        } catch (_: Exception) {
        }
    }

    private fun showJobDetail(token: String, item: CursorAgentItem) {
        lifecycleScope.launch {
            // Fetches a fresh copy of the job. Cancellation is rethrown so the coroutine still
            // stops with the lifecycle, and any other failure falls back to the tapped item.
            val data = try {
                api.cursorGetJob(token, item.jobId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            val detail = data?.let { CursorAgentItem.fromJson(it) } ?: item
            val msg = buildString {
                append("状态：${detail.statusLabel}\n")
                if (detail.errorMessage.isNotBlank()) {
                    append("\n错误：${detail.errorMessage}\n")
                }
                if (detail.resultText.isNotBlank()) {
                    // Long results are cut to 2000 characters and the title to the first 40
                    // characters of the prompt.
                    append("\n结果：\n${detail.resultText.take(2000)}")
                }
            }.trim()

            // If there is no status, error or result text, the message falls back to a
            // placeholder.
            val dialog = AlertDialog.Builder(this@CursorAgentActivity)
                .setTitle(detail.prompt.take(40))
                .setMessage(msg.ifBlank { "任务进行中，请稍后刷新" })
                .setPositiveButton("关闭", null)

            // The button that opens the job's web page is added only when the server sent a URL.
            if (detail.dashboardUrl.isNotBlank()) {
                dialog.setNeutralButton("在 Cursor 查看") { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(detail.dashboardUrl)))
                }
            }
            // A follow-up is offered only for the "finished" and "error" statuses.
            if (detail.status == "finished" || detail.status == "error") {
                dialog.setNegativeButton("续聊") { _, _ -> showFollowupDialog(token, detail) }
            }
            dialog.show()
        }
    }

    private fun showFollowupDialog(token: String, item: CursorAgentItem) {
        val input = TextInputEditText(this).apply {
            hint = getString(R.string.cursor_followup_hint)
            minLines = 3
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.cursor_followup_title)
            .setView(input)
            .setPositiveButton("发送") { _, _ ->
                val msg = input.text?.toString()?.trim().orEmpty()
                // Messages shorter than 2 characters after trimming are dropped silently, and the
                // dialog still closes.
                if (msg.length < 2) return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        api.cursorFollowup(token, item.jobId, msg)
                        Toast.makeText(this@CursorAgentActivity, "已发送续聊", Toast.LENGTH_SHORT).show()
                        loadJobs(token)
                    } catch (e: Exception) {
                        Toast.makeText(this@CursorAgentActivity, e.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Submit is enabled only when no load is running and the service is configured. Refresh
     * depends only on loading.
     */
    private fun setLoading(on: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.submitButton).isEnabled = !on && configured
        findViewById<MaterialButton>(R.id.refreshButton).isEnabled = !on
    }
}
