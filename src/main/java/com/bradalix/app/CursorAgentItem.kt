/*
 * Represents one agent job parsed from JSON. Its status drives both a display label and an active
 * flag.
 */
package com.bradalix.app

import org.json.JSONObject

data class CursorAgentItem(
    val jobId: String,
    val prompt: String,
    val status: String,
    val cursorAgentId: String,
    val resultText: String,
    val errorMessage: String,
    val dashboardUrl: String,
    val updatedAt: String,
) {
    /**
     * Known statuses map to fixed labels, and any other value is shown raw.
     */
    val statusLabel: String
        get() = when (status) {
            "queued" -> "排队中"
            "starting" -> "启动中"
            "running" -> "运行中"
            "finished" -> "已完成"
            "error" -> "失败"
            else -> status
        }

    /**
     * Only queued, starting and running count as active.
     */
    val isActive: Boolean
        get() = status in setOf("queued", "starting", "running")

    companion object {
        // Missing job_id falls back to id, then to "". Missing status becomes "unknown", which is
        // inactive and labelled as itself. Other fields default to "", so callers test isNotBlank
        // rather than null.
        fun fromJson(o: JSONObject): CursorAgentItem = CursorAgentItem(
            jobId = o.optString("job_id", o.optString("id", "")),
            prompt = o.optString("prompt", ""),
            status = o.optString("status", "unknown"),
            cursorAgentId = o.optString("cursor_agent_id", ""),
            resultText = o.optString("result_text", ""),
            errorMessage = o.optString("error_message", ""),
            dashboardUrl = o.optString("dashboard_url", ""),
            updatedAt = o.optString("updated_at", ""),
        )
    }
}
