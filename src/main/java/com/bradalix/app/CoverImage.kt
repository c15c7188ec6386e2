/*
 * Loads cover images into ImageViews with Coil, in two modes. List covers ask for a thumbnail
 * variant of uploaded-file URLs and decode into a fixed 72×96 dp box cropped to fill it. Detail
 * covers use the URL unchanged and fit inside the view. Both clear the view when the URL is null
 * or blank, show the same placeholder while loading and on error, and enable memory and disk
 * caching.
 */
package com.bradalix.app

import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale

object CoverImage {
    /**
     * Returns null for null or blank input, and returns URLs outside the uploads path unchanged.
     * Uploaded-file URLs get thumb=1, joined with ? or & depending on whether a query exists:
     * ".../api/uploads/files/a.jpg" becomes "...a.jpg?thumb=1", and "...a.jpg?v=2" becomes
     * "...a.jpg?v=2&thumb=1".
     */
    fun listUrl(full: String?): String? {
        if (full.isNullOrBlank()) return null
        if (!full.contains("/api/uploads/files/")) return full
        return if (full.contains("?")) "$full&thumb=1" else "$full?thumb=1"
    }

    fun loadListCover(imageView: ImageView, url: String?) {
        val u = listUrl(url)
        // Clearing the drawable keeps the view from still showing an earlier image.
        if (u.isNullOrBlank()) {
            imageView.setImageDrawable(null)
            return
        }
        val d = imageView.resources.displayMetrics.density
        // The dp box is converted to pixels: at density 2.0 it becomes 144×192 px. coerceAtLeast
        // keeps each side at least 1.
        val w = (72 * d).toInt().coerceAtLeast(1)
        val h = (96 * d).toInt().coerceAtLeast(1)
        Coil.imageLoader(imageView.context).enqueue(
            ImageRequest.Builder(imageView.context)
                .data(u)
                .target(imageView)
                .crossfade(true)
                .scale(Scale.FILL)
                .size(w, h)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .placeholder(R.drawable.bg_cover_placeholder)
                .error(R.drawable.bg_cover_placeholder)
                .build(),
        )
    }

    /**
     * There is no thumbnail rewrite and no explicit size, and FIT keeps the whole image visible.
     */
    fun loadDetailCover(imageView: ImageView, url: String?) {
        if (url.isNullOrBlank()) {
            imageView.setImageDrawable(null)
            return
        }
        Coil.imageLoader(imageView.context).enqueue(
            ImageRequest.Builder(imageView.context)
                .data(url)
                .target(imageView)
                .crossfade(true)
                .scale(Scale.FIT)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .placeholder(R.drawable.bg_cover_placeholder)
                .error(R.drawable.bg_cover_placeholder)
                .build(),
        )
    }
}
