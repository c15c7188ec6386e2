/*
 * Lets a user list a book for exchange or, when started with a book id extra, edit or delist an
 * existing one. In edit mode the form is filled from intent extras. The contact comes from a local
 * cache and then the server, the ISBN from a barcode scan or a lookup, and the cover from a picked
 * image that is compressed in the background. On submit the code cancels any lookup, waits for
 * compression, uploads the compressed cover if there is one, then calls update or add on the API
 * client and finishes with RESULT_OK. Separate lookup and submit flags are merged so the buttons
 * stay disabled while either is busy.
 */
package com.bradalix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.load
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddBookActivity : AppCompatActivity() {

    /**
     * One API client per activity instance; every network call below goes through it, using the
     * token read from tokenStore at the moment of the call.
     */
    private val api = ApiClient()
    /**
     * Initialised in onCreate, before any click handler or launcher callback can read a token.
     */
    private lateinit var tokenStore: TokenStore
    /**
     * Remote cover URL sent with the book. It is set from the edit extras or an ISBN lookup, and
     * cleared when the user picks a local image so that the upload result can replace it.
     */
    private var coverUrl: String? = null
    /**
     * Compressed copy of the picked image. It is null while compression runs, when compression
     * failed, or when nothing was picked; when non-null at submit it is uploaded and takes
     * precedence over coverUrl.
     */
    private var pickedImageFile: File? = null
    /**
     * Lookup and submit have separate flags because they finish independently; refreshLoadingUi
     * combines them.
     */
    private var submitLoading = false
    private var lookupLoading = false
    /**
     * Held so that a newer lookup or a submit can cancel the lookup in flight.
     */
    private var lookupJob: Job? = null
    /**
     * Held so that submit can join it and upload the finished file instead of sending the book
     * without a cover.
     */
    private var compressJob: Job? = null
    /**
     * Non-null means edit mode: it selects updateBook over addBook and makes the delete button
     * usable.
     */
    private var editBookId: String? = null

    companion object {
        private const val EXTRA_BOOK_ID = "book_id"
        private const val EXTRA_ISBN = "isbn"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_AUTHOR = "author"
        private const val EXTRA_CONDITION = "condition"
        private const val EXTRA_CITY = "city"
        private const val EXTRA_NOTE = "note"
        private const val EXTRA_COVER_URL = "cover_url"
        private const val EXTRA_CONTACT = "contact"

        /**
         * Builds the intent that opens this screen in edit mode. A null city, description, cover
         * or contact is passed as an empty string, and bindEditMode treats a blank cover or
         * contact as absent.
         */
        fun editIntent(context: Context, book: BookItem) =
            Intent(context, AddBookActivity::class.java).apply {
                putExtra(EXTRA_BOOK_ID, book.id)
                putExtra(EXTRA_ISBN, book.isbn)
                putExtra(EXTRA_TITLE, book.title)
                putExtra(EXTRA_AUTHOR, book.author)
                putExtra(EXTRA_CONDITION, book.condition)
                putExtra(EXTRA_CITY, book.city ?: "")
                putExtra(EXTRA_NOTE, book.description ?: "")
                putExtra(EXTRA_COVER_URL, book.coverUrl ?: "")
                putExtra(EXTRA_CONTACT, book.ownerContact ?: "")
            }
    }

    /**
     * Handles scanner results. A blank result shows a retry hint. Otherwise every non-digit is
     * dropped and anything shorter than 10 digits is rejected; for example "ISBN
     * 978-7-111-12345-6" becomes "9787111123456", which has 13 digits and is accepted.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents?.trim().orEmpty()
        if (raw.isEmpty()) {
            Toast.makeText(this, "未扫到条形码，请对准书背 ISBN 码重试", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        val isbn = raw.filter { it.isDigit() }
        if (isbn.length < 10) {
            Toast.makeText(this, "条码无效", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        findViewById<TextInputEditText>(R.id.isbnInput).setText(isbn)
        // The lookup reads the ISBN back from the field, so the field must be set before it is
        // called.
        lookupIsbnQuiet()
    }

    /**
     * GetContent gives null when the user backs out, and that case is ignored.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? -> uri?.let { showPickedImage(it) } }

    /**
     * When permission is granted the scan starts at once; when it is denied only a toast is shown.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startScan() else Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
    }

    /**
     * Wires the toolbar and buttons, then chooses the mode by whether the book id extra is
     * present. New mode only prefills the contact.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_book)
        tokenStore = TokenStore(this)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        findViewById<MaterialButton>(R.id.scanButton).setOnClickListener { requestScan() }
        findViewById<MaterialButton>(R.id.lookupButton).setOnClickListener { lookupIsbnQuiet() }
        findViewById<MaterialButton>(R.id.pickImageButton).setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
        findViewById<MaterialButton>(R.id.submitButton).setOnClickListener { submit() }
        findViewById<MaterialButton>(R.id.deleteButton).setOnClickListener { confirmDelete() }

        editBookId = intent.getStringExtra(EXTRA_BOOK_ID)
        if (editBookId != null) {
            bindEditMode()
        } else {
            loadSavedContact()
        }
    }

    /**
     * Fills every field from the edit extras, with a default condition when that extra is blank. A
     * blank cover extra leaves coverUrl null, and a blank contact falls back to loadSavedContact,
     * the same as in new mode.
     */
    private fun bindEditMode() {
        findViewById<MaterialToolbar>(R.id.toolbar).title = getString(R.string.edit_book)
        findViewById<MaterialButton>(R.id.submitButton).text = getString(R.string.save_book)
        findViewById<MaterialButton>(R.id.deleteButton).visibility = View.VISIBLE

        findViewById<TextInputEditText>(R.id.isbnInput).setText(intent.getStringExtra(EXTRA_ISBN).orEmpty())
        findViewById<TextInputEditText>(R.id.titleInput).setText(intent.getStringExtra(EXTRA_TITLE).orEmpty())
        findViewById<TextInputEditText>(R.id.authorInput).setText(intent.getStringExtra(EXTRA_AUTHOR).orEmpty())
        findViewById<TextInputEditText>(R.id.conditionInput).setText(
            intent.getStringExtra(EXTRA_CONDITION).orEmpty().ifBlank { "九成新" },
        )
        findViewById<TextInputEditText>(R.id.cityInput).setText(intent.getStringExtra(EXTRA_CITY).orEmpty())
        findViewById<TextInputEditText>(R.id.noteInput).setText(intent.getStringExtra(EXTRA_NOTE).orEmpty())

        coverUrl = intent.getStringExtra(EXTRA_COVER_URL)?.takeIf { it.isNotBlank() }
        coverUrl?.let { CoverImage.loadDetailCover(findViewById(R.id.coverPreview), it) }

        val contact = intent.getStringExtra(EXTRA_CONTACT).orEmpty()
        if (contact.isNotBlank()) {
            findViewById<TextInputEditText>(R.id.contactInput).setText(contact)
        } else {
            loadSavedContact()
        }
    }

    /**
     * Does nothing outside edit mode; the delete request is sent only after the user confirms.
     */
    private fun confirmDelete() {
        val id = editBookId ?: return
        AlertDialog.Builder(this)
            .setTitle("下架此书？")
            .setMessage("下架后将从书架移除")
            .setPositiveButton("下架") { _, _ -> deleteBook(id) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Returns silently when there is no token. On success it sets RESULT_OK and closes the screen.
     * The finally block resets the loading state whatever the outcome.
     */
    private fun deleteBook(bookId: String) {
        val token = tokenStore.getToken() ?: return
        setLoading(true)
        lifecycleScope.launch {
            try {
                api.deleteBook(token, bookId)
                Toast.makeText(this@AddBookActivity, "已下架", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: ApiException) {
                // ApiException is caught before the general Exception. Auth errors go to AuthNav,
                // other server errors show their own message, and any other failure shows a
                // generic delist error.
                if (AuthNav.isAuthError(e.code, e.message)) {
                    AuthNav.onUnauthorized(this@AddBookActivity, tokenStore)
                } else {
                    Toast.makeText(this@AddBookActivity, e.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@AddBookActivity, "下架失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Shows the cached contact at once, then, if a token exists, asks the server for the profile.
     * A non-blank server contact overwrites the field and refreshes the cache; a failed request is
     * ignored and leaves the cached value. Unlike lookup and submit, a missing token here does not
     * trigger AuthNav.
     */
    private fun loadSavedContact() {
        val prefs = getSharedPreferences("book_exchange", MODE_PRIVATE)
        val cached = prefs.getString("saved_contact", "").orEmpty()
        if (cached.isNotBlank()) {
            findViewById<TextInputEditText>(R.id.contactInput).setText(cached)
        }
        val token = tokenStore.getToken() ?: return
        lifecycleScope.launch {
            try {
                val me = api.me(token)
                val contact = me.optString("contact", "")
                if (contact.isNotBlank()) {
                    findViewById<TextInputEditText>(R.id.contactInput).setText(contact)
                    cacheContact(contact)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Writes to the same preferences file and key that loadSavedContact reads.
     */
    private fun cacheContact(contact: String) {
        getSharedPreferences("book_exchange", MODE_PRIVATE)
            .edit()
            .putString("saved_contact", contact)
            .apply()
    }

    /**
     * Shows the raw image immediately, then compresses it in the background. coverUrl and
     * pickedImageFile are cleared first, so a submit during compression does not send the previous
     * cover or upload a stale file; submit joins compressJob instead.
     */
    private fun showPickedImage(uri: Uri) {
        findViewById<ImageView>(R.id.coverPreview).load(uri) { crossfade(true) }
        coverUrl = null
        pickedImageFile = null
        setSubmitStatus(getString(R.string.image_preparing))

        compressJob = lifecycleScope.launch {
            // Compression runs on Dispatchers.Default, and the coroutine resumes on the main
            // thread of lifecycleScope before it touches views.
            val file = withContext(Dispatchers.Default) {
                ImageCompressHelper.compressUri(this@AddBookActivity, uri)
            }
            pickedImageFile = file
            setSubmitStatus(null)
            // On success the preview switches to the compressed file, so the image shown is the
            // one that will be uploaded.
            file?.let { findViewById<ImageView>(R.id.coverPreview).load(it) { crossfade(true) } }
            if (file == null) {
                Toast.makeText(this@AddBookActivity, "图片读取失败，请换一张", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    this@AddBookActivity,
                    "图片已优化为 ${ImageCompressHelper.formatSize(file.length())}，上架会更快",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Asks for camera permission only when it is not yet granted; the permission callback then
     * calls startScan.
     */
    private fun requestScan() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startScan()
        } else {
            cameraPermission.launch(android.Manifest.permission.CAMERA)
        }
    }

    /**
     * Limits the scanner to product code formats such as the EAN barcodes printed on books.
     * Rotation is not locked, and the scan gives up after 30000 ms.
     */
    private fun startScan() {
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.PRODUCT_CODE_TYPES)
            setPrompt("对准书籍背面条形码（ISBN/EAN）")
            setBeepEnabled(true)
            setOrientationLocked(false)
            setTimeout(30000)
        }
        scanLauncher.launch(opts)
    }

    /**
     * Without a token the user is sent to AuthNav, and an ISBN shorter than 10 characters is
     * ignored silently. Any earlier lookup is cancelled so that only the latest ISBN fills the
     * form.
     */
    private fun lookupIsbnQuiet() {
        val token = tokenStore.getToken() ?: run {
            AuthNav.onUnauthorized(this, tokenStore)
            return
        }
        val isbn = findViewById<TextInputEditText>(R.id.isbnInput).text?.toString()?.trim().orEmpty()
        if (isbn.length < 10) return

        lookupJob?.cancel()
        setLookupLoading(true)
        lookupJob = lifecycleScope.launch {
            try {
                // The helper is tried first. The API lookup is used only when the helper returns
                // null or reports found as false, and an API failure becomes null, which ends the
                // lookup with no changes.
                var result = IsbnLookupHelper.lookup(isbn)
                if (result == null || !result.optBoolean("found", false)) {
                    result = try {
                        api.lookupIsbn(token, isbn)
                    } catch (_: Exception) {
                        null
                    }
                }
                if (result == null) return@launch

                val title = result.optString("title", "")
                val author = result.optString("author", "")
                // Only non-blank values overwrite the fields, so a partial result keeps whatever
                // the user already typed.
                if (title.isNotBlank()) {
                    findViewById<TextInputEditText>(R.id.titleInput).setText(title)
                }
                if (author.isNotBlank()) {
                    findViewById<TextInputEditText>(R.id.authorInput).setText(author)
                }
                val apiCover = result.optString("cover_url").takeIf { it.isNotBlank() }
                // A cover from the lookup applies only while pickedImageFile is null, so it does
                // not replace an already compressed local image.
                if (apiCover != null && pickedImageFile == null) {
                    coverUrl = apiCover
                    CoverImage.loadDetailCover(findViewById(R.id.coverPreview), apiCover)
                }
            } catch (_: Exception) {
                // 静默失败，用户可手动填写
            } finally {
                // Runs on every exit from the coroutine, including return and cancellation.
                setLookupLoading(false)
            }
        }
    }

    /**
     * Cancels the lookup first so that it cannot overwrite fields after they are read. Only the
     * ISBN (at least 10 characters) and a non-blank title are required; the other fields may be
     * empty.
     */
    private fun submit() {
        lookupJob?.cancel()
        setLookupLoading(false)

        val token = tokenStore.getToken() ?: run {
            AuthNav.onUnauthorized(this, tokenStore)
            return
        }

        val isbn = findViewById<TextInputEditText>(R.id.isbnInput).text?.toString()?.trim().orEmpty()
        val title = findViewById<TextInputEditText>(R.id.titleInput).text?.toString()?.trim().orEmpty()
        val author = findViewById<TextInputEditText>(R.id.authorInput).text?.toString()?.trim().orEmpty()
        val condition = findViewById<TextInputEditText>(R.id.conditionInput).text?.toString()?.trim()
            ?: "九成新"
        val city = findViewById<TextInputEditText>(R.id.cityInput).text?.toString()?.trim()
        val note = findViewById<TextInputEditText>(R.id.noteInput).text?.toString()?.trim()
        val contact = findViewById<TextInputEditText>(R.id.contactInput).text?.toString()?.trim()

        if (isbn.length < 10 || title.isBlank()) {
            Toast.makeText(this, "ISBN 和书名必填", Toast.LENGTH_SHORT).show()
            return
        }

        setSubmitLoading(true)
        lifecycleScope.launch {
            try {
                // A picked image still being compressed is waited for, so its cover is uploaded.
                compressJob?.join()
                // finalCover starts as the edit or lookup cover. A successful upload replaces it,
                // and a failed upload keeps coverUrl, which is null after a local pick, so the
                // book is submitted without a cover.
                var finalCover = coverUrl
                val file = pickedImageFile

                if (file != null) {
                    setSubmitStatus(
                        getString(R.string.status_uploading_cover, ImageCompressHelper.formatSize(file.length())),
                    )
                    finalCover = try {
                        api.uploadImage(token, file)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@AddBookActivity,
                            "封面上传失败：${e.message?.ifBlank { "网络超时" } ?: "网络超时"}，将无封面继续上架",
                            Toast.LENGTH_LONG,
                        ).show()
                        coverUrl
                    }
                }

                val isEdit = editBookId != null
                setSubmitStatus(getString(if (isEdit) R.string.status_saving else R.string.status_publishing))

                // editBookId decides between update and add; both receive the same field values
                // and the same cover.
                if (editBookId != null) {
                    api.updateBook(
                        token = token,
                        bookId = editBookId!!,
                        isbn = isbn,
                        title = title,
                        author = author,
                        condition = condition,
                        city = city,
                        description = note,
                        coverUrl = finalCover,
                        contact = contact,
                    )
                    Toast.makeText(this@AddBookActivity, "已保存", Toast.LENGTH_SHORT).show()
                } else {
                    api.addBook(
                        token = token,
                        isbn = isbn,
                        title = title,
                        author = author,
                        condition = condition,
                        city = city,
                        description = note,
                        coverUrl = finalCover,
                        contact = contact,
                    )
                    Toast.makeText(this@AddBookActivity, "上架成功", Toast.LENGTH_SHORT).show()
                }
                // A non-blank contact is cached locally and pushed to the profile in a separate
                // coroutine whose failure is ignored, so that step cannot turn a successful save
                // into an error.
                if (!contact.isNullOrBlank()) {
                    cacheContact(contact)
                    lifecycleScope.launch {
                        try { api.updateContact(token, contact) } catch (_: Exception) {}
                    }
                }
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: ApiException) {
                // Auth errors from updateBook or addBook go to AuthNav, and other API errors show
                // the server message. Upload errors never reach here because they are caught where
                // the upload is made.
                if (AuthNav.isAuthError(e.code, e.message)) {
                    AuthNav.onUnauthorized(this@AddBookActivity, tokenStore)
                } else {
                    Toast.makeText(this@AddBookActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // A message containing "timeout", in any letter case, gets a network hint; any
                // other failure shows the raw message.
                val hint = if (e.message?.contains("timeout", ignoreCase = true) == true) {
                    "网络超时，请检查网络后重试"
                } else {
                    "上架失败: ${e.message}"
                }
                Toast.makeText(this@AddBookActivity, hint, Toast.LENGTH_LONG).show()
            } finally {
                // Clears the status line and the submit flag on every exit, whether the save
                // succeeded or failed.
                setSubmitStatus(null)
                setSubmitLoading(false)
            }
        }
    }

    /**
     * A null or blank message hides the status line, which is why setSubmitStatus(null) is used as
     * the reset after compression and after submission.
     */
    private fun setSubmitStatus(message: String?) {
        val tv = findViewById<TextView>(R.id.statusText)
        if (message.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.text = message
            tv.visibility = View.VISIBLE
        }
    }

    private fun setSubmitLoading(loading: Boolean) {
        submitLoading = loading
        refreshLoadingUi()
    }

    private fun setLookupLoading(loading: Boolean) {
        lookupLoading = loading
        refreshLoadingUi()
    }

    /**
     * The buttons re-enable only when both flags are false; for example, a lookup that ends during
     * a submit leaves them disabled until the submit ends too.
     */
    private fun refreshLoadingUi() {
        val busy = submitLoading || lookupLoading
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.submitButton).isEnabled = !busy
        findViewById<MaterialButton>(R.id.lookupButton).isEnabled = !busy
        findViewById<MaterialButton>(R.id.deleteButton).isEnabled = !busy
    }

    /**
     * Delete uses the submit flag, so a delete in progress disables submit and lookup in the same
     * way a submit does.
     */
    private fun setLoading(loading: Boolean) = setSubmitLoading(loading)
}
