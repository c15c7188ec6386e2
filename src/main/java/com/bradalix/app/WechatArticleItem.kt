/*
 * Holds one article record read from a JSON object, with fromJson mapping each JSON field onto the
 * immutable data class.
 */
package com.bradalix.app

import org.json.JSONObject

data class WechatArticleItem(
    val id: String,
    val title: String,
    val summary: String,
    val etfCodes: List<String>,
    val keywords: List<String>,
    val source: String,
    val url: String,
    val publishTime: Long,
) {
    companion object {
        /**
         * Only "id" is required: getString throws JSONException when it is missing, while every
         * other field falls back to a default.
         */
        fun fromJson(o: JSONObject): WechatArticleItem {
            val id = o.getString("id")
            val title = o.optString("title", "")
            // Uses "summary" when present, otherwise "digest", otherwise an empty string.
            val summary = o.optString("summary", o.optString("digest", ""))
            val etfCodesArr = o.optJSONArray("etf_codes")
            // A missing "etf_codes" array gives an empty list rather than null.
            val etfCodes = if (etfCodesArr != null) (0 until etfCodesArr.length()).map { etfCodesArr.getString(it) } else emptyList()
            val keywordsArr = o.optJSONArray("keywords")
            val keywords = if (keywordsArr != null) (0 until keywordsArr.length()).map { keywordsArr.getString(it) } else emptyList()
            val source = o.optString("source", "published")
            val url = o.optString("url", "")
            // Defaults to 0 when "publish_time" is absent.
            val publishTime = o.optLong("publish_time", 0L)
            return WechatArticleItem(id, title, summary, etfCodes, keywords, source, url, publishTime)
        }
    }
}
