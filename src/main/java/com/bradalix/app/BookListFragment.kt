/*
 * Shows a list of books from ApiClient in one of two modes. newInstance stores the mode in the
 * fragment's arguments, and onCreate reads it back. onViewCreated builds a BookAdapter whose owner
 * display, edit tap and delete action depend on the mode, then calls load. load fetches with the
 * stored token on lifecycleScope and fills the adapter and the empty-state text. refresh re-runs
 * load against the current view, and deleteBook calls it after a successful delete; tokenStore
 * must be set in onCreate before any load runs.
 */
package com.bradalix.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class BookListFragment : Fragment() {

    enum class Mode {
        DISCOVER,
        MINE
    }

    private val api = ApiClient()

    private lateinit var tokenStore: TokenStore

    private lateinit var adapter: BookAdapter

    private var mode: Mode = Mode.DISCOVER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument falls back to DISCOVER, but a string that names no Mode constant
        // makes valueOf throw IllegalArgumentException.
        mode = Mode.valueOf(arguments?.getString(ARG_MODE) ?: Mode.DISCOVER.name)
        tokenStore = TokenStore(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_book_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.bookList)
        val empty = view.findViewById<TextView>(R.id.emptyText)
        val progress = view.findViewById<ProgressBar>(R.id.progress)

        // Only MINE gets click and delete callbacks; DISCOVER passes null for both and shows the
        // owner instead.
        adapter = BookAdapter(
            showOwner = mode == Mode.DISCOVER,
            onClick = if (mode == Mode.MINE) ::openEdit else null,
            onDelete = if (mode == Mode.MINE) ::deleteBook else null,
        )
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        load(progress, empty)
    }

    private fun openEdit(book: BookItem) {
        startActivity(AddBookActivity.editIntent(requireContext(), book))
    }

    private fun deleteBook(book: BookItem) {
        // Without a stored token the delete does nothing at all, with no message.
        val token = tokenStore.getToken() ?: return
        lifecycleScope.launch {
            try {
                api.deleteBook(token, book.id)
                Toast.makeText(requireContext(), "已下架", Toast.LENGTH_SHORT).show()
                // Reloads the list so the removed book disappears from it.
                refresh()
            } catch (e: ApiException) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "下架失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun refresh() {
        // Returns when there is no view, such as after onDestroyView, because load needs the
        // view's progress bar and empty text.
        val v = view ?: return
        val progress = v.findViewById<ProgressBar>(R.id.progress)
        val empty = v.findViewById<TextView>(R.id.emptyText)
        load(progress, empty)
    }

    private fun load(progress: ProgressBar, empty: TextView) {
        // With no token nothing is fetched and the progress bar is never shown.
        val token = tokenStore.getToken() ?: return
        progress.visibility = View.VISIBLE
        empty.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val items = when (mode) {
                    Mode.DISCOVER -> api.discoverBooks(token)
                    Mode.MINE -> api.myBooks(token)
                }
                adapter.submit(items)
                // In MINE mode this text also serves as a hint when the list is non-empty, so the
                // next statement keeps it visible. For example, MINE with 3 items shows the tap
                // hint, DISCOVER with 3 items hides the text, and either mode with 0 items shows
                // its own empty message.
                empty.text = when {
                    mode == Mode.DISCOVER -> getString(R.string.empty_discover)
                    items.isEmpty() -> getString(R.string.empty_mine)
                    else -> getString(R.string.mine_tap_hint)
                }
                empty.visibility = if (items.isEmpty() || mode == Mode.MINE) View.VISIBLE else View.GONE
            } catch (e: ApiException) {
                // Auth failures are passed to AuthNav with the token store instead of showing a
                // toast.
                if (AuthNav.isAuthError(e.code, e.message)) {
                    AuthNav.onUnauthorized(requireActivity(), tokenStore)
                } else {
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on both success and failure, so the spinner hides after every fetch
                // attempt.
                progress.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val ARG_MODE = "mode"

        /**
         * Stores the mode by name so onCreate can rebuild it with valueOf.
         */
        fun newInstance(mode: Mode): BookListFragment {
            return BookListFragment().apply {
                arguments = Bundle().apply { putString(ARG_MODE, mode.name) }
            }
        }
    }
}
