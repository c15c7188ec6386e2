/*
 * Uploads one image file as a multipart form and returns the URL that the server reports for it.
 * Unlike the other requests, it calls uploadClient directly and reads the response itself.
 */
package com.bradalix.app

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.uploadImageRequest(imageFile: File, token: String): String {
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            imageFile.name,
            imageFile.asRequestBody("image/jpeg".toMediaType())
        )
        .build()

    val req = Request.Builder()
        .url("${BuildConfig.API_BASE_URL}/api/uploads/image")
        .addHeader("Authorization", "Bearer $token")
        .post(body)
        .build()

    // use closes the response even when an exception is thrown inside the block.
    uploadClient.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            throw ApiException(resp.code, parseErrorDetail(text, resp.code))
        }
        // A success body without a url string makes getString throw.
        return JSONObject(text).getString("url")
    }
}
