/*
 * Holds one ranked topic entry, the row data that StockTopicAdapter binds.
 */
package com.bradalix.app

import org.json.JSONObject

data class StockTopic(
    val rank: Int,
    val title: String,
    val summary: String,
    val source: String,
    val url: String,
    val tag: String,
) {
    companion object {
        /**
         * Missing keys never throw here: rank falls back to 0 and each text field to an empty
         * string, so a sparse object still yields a topic.
         */
        fun fromJson(o: JSONObject): StockTopic = StockTopic(
            rank = o.optInt("rank", 0),
            title = o.optString("title", ""),
            summary = o.optString("summary", ""),
            source = o.optString("source", ""),
            url = o.optString("url", ""),
            tag = o.optString("tag", ""),
        )
    }
}
