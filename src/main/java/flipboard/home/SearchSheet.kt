/*
 * A bottom sheet with a one-line query field above a scrolling list of rows. A search runs once
 * the view exists if newInstance was given a non-blank query, and again each time the user submits
 * from the keyboard. Each search disposes the previous subscription, so only the latest answer
 * fills the list; destroying the view disposes it too. The list shows one tappable row per result,
 * or a single message row for no results or a failure. Tapping a row opens that section and
 * dismisses the sheet.
 */
package flipboard.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A sheet to search sections by name; picking a result opens that section.
 */
class SearchSheet : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView, before onViewCreated can start the first search that fills it.
     */
    private lateinit var results: LinearLayout
    /**
     * The running search, or null before the first one. Disposing it drops any answer that would
     * otherwise arrive after a newer query or after the view is gone.
     */
    private var search: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = resources.getDimensionPixelSize(R.dimen.item_padding_outer)
        val query = EditText(context).apply {
            setHint(R.string.search_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(arguments?.getString(ARG_QUERY))
            // Takes both the keyboard's search action and a hardware Enter key; the event is null
            // for plain IME actions. Returning submitted consumes only those, so other keys keep
            // their default handling. Blank text is searched here too.
            setOnEditorActionListener { view, actionId, event ->
                val submitted = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
                if (submitted) search(view.text.toString())
                submitted
            }
        }
        results = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(query)
            // A ScrollView holds a single child, so every row goes into results inside it.
            addView(ScrollView(context).apply { addView(results) })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the initial query is skipped when blank.
        arguments?.getString(ARG_QUERY)?.takeIf { it.isNotBlank() }?.let { search(it) }
    }

    override fun onDestroyView() {
        // Stops a pending search so its callbacks no longer touch results once the view is
        // destroyed.
        search?.dispose()
        super.onDestroyView()
    }

    fun show(activity: FragmentActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }

    private fun search(text: String) {
        // Without this, an older response arriving after a newer one could overwrite the list.
        search?.dispose()
        // The request runs on the io scheduler and its callbacks on the main thread. A null items
        // list counts as empty, and any error replaces the rows with the failure message.
        search = FlipboardManager.instance.flap.searchSections(text, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stream -> showResults(stream.items.orEmpty()) }, { showMessage(R.string.search_failed) })
    }

    private fun showResults(items: List<SearchResultItem>) {
        results.removeAllViews()
        // An empty answer leaves a single message row; the loop then adds nothing.
        if (items.isEmpty()) showMessage(R.string.search_no_results)
        for (item in items) {
            results.addView(resultRow(item.title).apply {
                setOnClickListener {
                    SectionNavigator.forSearchResult(item).start(requireActivity(), "search")
                    dismiss()
                }
            })
        }
    }

    /**
     * message is a string resource id; the text replaces every row.
     */
    private fun showMessage(message: Int) {
        results.removeAllViews()
        results.addView(resultRow(getString(message)))
    }

    /**
     * Rows get vertical padding only, because the sheet's container already pads the sides.
     */
    private fun resultRow(text: CharSequence?): TextView = TextView(requireContext()).apply {
        this.text = text
        val padding = resources.getDimensionPixelSize(R.dimen.item_padding)
        setPadding(0, padding, 0, padding)
    }

    companion object {
        private const val ARG_QUERY = "query"

        /**
         * The query rides in the fragment arguments, which Android keeps when it recreates the
         * fragment.
         */
        fun newInstance(query: String?): SearchSheet = SearchSheet().apply {
            arguments = Bundle().apply { putString(ARG_QUERY, query) }
        }
    }
}
