/*
 * Turns a picked image into a smaller JPEG in the cache folder, and formats byte counts for
 * display. compressUri opens the image twice: first to read only its bounds, then to decode it at
 * a power-of-two sample size. Last, it scales the result so the longer side is at most MAX_SIDE.
 */
package com.bradalix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object ImageCompressHelper {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 80

    /** Scales the picked image down to MAX_SIDE and writes it as a JPEG into the cache folder. */
    fun compressUri(context: Context, uri: Uri): File? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while halving once more would still leave at least MAX_SIDE pixels. A
        // 4000×3000 image stops at sample 2 and decodes at about 2000×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        decoded?.let { bitmap ->
            val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else {
                bitmap
            }
            // The time-stamped name keeps each call from overwriting an earlier file.
            val file = File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            file
        }
    } catch (_: Exception) {
        null
    }

    fun formatSize(bytes: Long): String = when {
        // 1572864 bytes shows as "1.5 MB". The KB branch uses integer division, so 1536 bytes
        // shows as "1 KB".
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }
}
