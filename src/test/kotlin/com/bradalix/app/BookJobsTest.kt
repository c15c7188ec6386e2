/*
 * Robolectric tests for the book screens, run with a freshly logged-in account for each test.
 * Books are created and read back directly through ApiClient with the test's token. Each check
 * then compares what the screens show or send with what the server holds. MainActivity's pages are
 * reached through its fragments list: page 0 lists other people's books and page 1 the account's
 * own.
 */
package com.bradalix.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.client.android.Intents
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 7-14: discover, my books, add, ISBN lookup and scan, edit, take down, my contact. */
@RunWith(RobolectricTestRunner::class)
class BookJobsTest {
    private val api = ApiClient()
    /**
     * Set for every test by logIn. addBook and mine use it to act as the same account the screens
     * use.
     */
    private lateinit var token: String

    @Before
    fun logIn() {
        token = TestServer.loggedInUser()
    }

    /**
     * Adds a book with fixed details and the given title, and returns the created book so tests
     * can use its id.
     */
    private fun addBook(title: String) =
        runBlocking { api.addBook(token, "9787111213826", title, "作者", "九成新", "杭州", "无笔记", null, null) }

    private fun mine() = runBlocking { api.myBooks(token) }

    /**
     * Null until that page's fragment has created its view, which is why callers wait on it.
     */
    private fun bookList(main: MainActivity, tab: Int): RecyclerView? =
        main.fragments[tab].view?.findViewById(R.id.bookList)

    @Test
    fun discoverShowsOtherPeoplesBooksWithOwnerAndContact() {
        addBook("我自己的书")
        val main = open(MainActivity::class.java)
        // The discover list loads asynchronously, so the test waits until it has any rows.
        waitUntil { (bookList(main, 0)?.adapter?.itemCount ?: 0) > 0 }
        val shown = rows(bookList(main, 0)!!)
        // The account's own book must not appear in discover, while another owner's listing must
        // show its owner and contact labels.
        assertTrue(shown.none { it.contains("我自己的书") })
        assertTrue(shown.toString(), shown.any { it.contains("三体") && it.contains("来自：") && it.contains("联系：微信 lin_books") })
    }

    @Test
    fun myBooksReloadOnResumeAfterTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Selecting page 1 creates the my-books fragment before the activity is recreated.
        controller.get().findViewById<ViewPager2>(R.id.pager).currentItem = 1
        waitUntil { bookList(controller.get(), 1) != null }
        controller.recreate()
        settle()
        // The book is added after recreation, so only a reload on resume can show it.
        addBook("重建后上架的书")
        controller.pause().resume()
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id. Looking the
        // fragment up on every poll finds the one that exists after recreation.
        val mine = { controller.get().supportFragmentManager.findFragmentByTag("f1")!!.requireView() }
        waitUntil { rows(mine().findViewById(R.id.bookList)).any { it.contains("重建后上架的书") } }
    }

    @Test
    fun myBooksTapOpensEditAndLongPressTakesTheBookDown() {
        val book = addBook("旧书一本")
        val main = open(MainActivity::class.java)
        main.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        waitUntil { bookList(main, 1)?.adapter?.itemCount == 1 }
        val list = bookList(main, 1)!!
        assertTrue(rows(list).single().contains("旧书一本"))

        // A tap must open the editor with the book's id as the "book_id" extra.
        row(list, 0).performClick()
        assertEquals(book.id, nextStarted(main)!!.getStringExtra("book_id"))
        // A long press takes the book down and shows the taken-down toast; the row must then
        // disappear and the server list be empty.
        row(list, 0).performLongClick()
        waitForToast("已下架")
        waitUntil { list.adapter?.itemCount == 0 }
        assertTrue(mine().isEmpty())
    }

    @Test
    fun addBookWithPickedCoverListsItCompressedAndUploaded() {
        val add = open(AddBookActivity::class.java)
        add.type(R.id.isbnInput, "9787544253994")
        add.type(R.id.titleInput, "百年孤独")
        add.type(R.id.authorInput, "马尔克斯")
        add.type(R.id.cityInput, "北京")
        add.type(R.id.noteInput, "有少量笔记")
        add.type(R.id.contactInput, "微信 reader1")
        add.click(R.id.pickImageButton)
        // A bundled PNG is copied into the cache and returned as the picker's result.
        val picked = File(add.cacheDir, "picked.png")
        File("src/main/res/drawable/bg_cover_placeholder.png").copyTo(picked, overwrite = true)
        val pick = shadowOf(add).nextStartedActivityForResult
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // This toast reports the optimized image once compression has finished.
        waitForToast("图片已优化为")

        add.click(R.id.submitButton)
        waitForToast("上架成功")
        assertTrue(add.isFinishing)
        // The note field is stored as the book's description, and the cover URL must point into
        // the server's uploaded files.
        val book = mine().single()
        assertEquals("百年孤独" to "有少量笔记", book.title to book.description)
        assertEquals("微信 reader1", book.ownerContact)
        assertTrue(book.coverUrl!!.startsWith("${BuildConfig.API_BASE_URL}/api/uploads/files/"))
    }

    @Test
    fun isbnLookupAsksThePublicServiceFirstThenTheServer() {
        val add = open(AddBookActivity::class.java)
        add.type(R.id.isbnInput, "9787536692930")
        add.click(R.id.lookupButton)
        // The first ISBN fills title and author from the public lookup.
        waitUntil { add.textOf(R.id.titleInput) == "三体" }
        assertEquals("刘慈欣", add.textOf(R.id.authorInput))

        // Not in the public catalogue; the app's server knows it from a listed book.
        add.type(R.id.isbnInput, "9787532734436")
        add.click(R.id.lookupButton)
        waitUntil { add.textOf(R.id.titleInput) == "挪威的森林" }
    }

    @Test
    fun scanPutsTheCodeIntoTheIsbnFieldAndLooksItUp() {
        // Scanning needs the camera permission, which is granted here before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val add = open(AddBookActivity::class.java)
        add.click(R.id.scanButton)
        val scan = shadowOf(add).nextStartedActivityForResult
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "978-7-5366-9293-0"))
        // The scanned code's hyphens are dropped before it reaches the field, and the lookup then
        // starts without another tap.
        assertEquals("9787536692930", add.textOf(R.id.isbnInput))
        waitUntil { add.textOf(R.id.titleInput) == "三体" }
    }

    @Test
    fun editBookPrefillsFieldsAndSavesChanges() {
        val book = addBook("待改名的书")
        // editIntent opens the same screen in edit mode, prefilled from the book and with the
        // delete button visible.
        val edit = open(AddBookActivity::class.java, AddBookActivity.editIntent(RuntimeEnvironment.getApplication(), book))
        assertEquals("待改名的书" to "杭州", edit.textOf(R.id.titleInput) to edit.textOf(R.id.cityInput))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.deleteButton).visibility)
        edit.type(R.id.titleInput, "改好名的书")
        edit.click(R.id.submitButton)
        waitForToast("已保存")
        // Saving renames the book in place; it does not add a second book.
        assertEquals(listOf("改好名的书"), mine().map { it.title })
    }

    @Test
    fun editScreenDeleteButtonTakesTheBookDownAfterConfirm() {
        val book = addBook("要下架的书")
        val edit = open(AddBookActivity::class.java, AddBookActivity.editIntent(RuntimeEnvironment.getApplication(), book))
        edit.click(R.id.deleteButton)
        // Deleting asks for confirmation first, and the positive button confirms it.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        waitForToast("已下架")
        assertTrue(edit.isFinishing)
        assertTrue(mine().isEmpty())
    }

    @Test
    fun takingABookDownWithTheServerDownShowsTheFailureAndKeepsTheScreen() {
        val book = addBook("断网时下架")
        val main = open(MainActivity::class.java)
        main.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        waitUntil { bookList(main, 1)?.adapter?.itemCount == 1 }
        val edit = open(AddBookActivity::class.java, AddBookActivity.editIntent(RuntimeEnvironment.getApplication(), book))
        // The list is loaded before the server stops, so the later long press acts on a real row.
        TestServer.stop()
        edit.click(R.id.deleteButton)
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        waitForToast("下架失败")
        // A failed take-down leaves the editor open.
        assertFalse(edit.isFinishing)

        // Clearing the toast record makes the next wait match only the failure toast from the
        // list.
        ShadowToast.reset()
        row(bookList(main, 1)!!, 0).performLongClick()
        waitForToast("下架失败")
    }

    @Test
    fun myContactIsSavedLocallyAndOnTheServerAndPrefillsNewBooks() {
        val main = open(MainActivity::class.java)
        main.onOptionsItemSelected(menuItem(main, R.id.action_contact))
        val dialog = latestDialog()
        // The contact dialog holds a single text field.
        val input = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        input.setText("QQ 12345")
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        waitForToast("联系方式已保存")
        // The contact must reach the server and also prefill the contact field of a new book.
        assertEquals("QQ 12345", runBlocking { api.me(token) }.getString("contact"))
        assertEquals("QQ 12345", open(AddBookActivity::class.java).textOf(R.id.contactInput))
    }
}
