/*
 * Lets the user search the server for sections and pick one. init wires the inflated list and
 * search field, focuses it on request, and runs the first search when a query is given. Each
 * search maps the response into list rows that replace the adapter's items wholesale, or shows a
 * failure hint. A row's action builds the Section through the user's findOrCreateSection only when
 * tapped and passes it to onSelected.
 */
package dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.ActionItemModel
import flipboard.gui.section.ItemListAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Searches the server for sections to pick: results of each search replace the list, and a tap
 * hands the picked section to [onSelected]. A [query] given up front is searched at once;
 * [focusSearch] puts the keyboard on the search field.
 */
class SectionSearchPicker(
    private val activity: FlipboardActivity,
    query: String?,
    focusSearch: Boolean,
    private val onSelected: (Section) -> Unit,
) {
    /**
     * Inflated without a parent; the caller attaches view wherever it shows the picker.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.source_search_list, null)
    private val adapter = ItemListAdapter()

    init {
        val list: RecyclerView = view.findViewById(R.id.source_search_list)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        val searchField: EditText = view.findViewById(R.id.source_search_field)
        searchField.setText(query)
        // Returns true only for the search action, so other editor actions keep their default
        // handling. The search uses the field's text at that moment.
        searchField.setOnEditorActionListener { field, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(field.text.toString()) }
        }
        // requestFocus is false when the field cannot take focus, and then no keyboard is shown.
        // Posting delays the request until the field has been attached.
        if (focusSearch && searchField.requestFocus()) {
            val keyboard = activity.getSystemService(InputMethodManager::class.java)
            searchField.post { keyboard?.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT) }
        }
        // A null or blank query is still shown in the field but is not searched.
        if (!query.isNullOrBlank()) {
            search(query)
        }
    }

    private fun search(query: String) {
        val user = FlipboardManager.instance.user
        // The user is read when the search starts and is the one the tapped section is created
        // for.
        FlipboardManager.instance.flap.searchSections(query, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                adapter.items = response.items.orEmpty().map { result ->
                    ActionItemModel(result.title, result.description, result.service, result.image, null, 0, true, {
                        // A Section is found or created only for the result that is tapped, not
                        // for every row.
                        onSelected(
                            user.findOrCreateSection(
                                result.remoteid, result.feedType, result.title, result.service, result.image?.bestUrl, false, result.description
                            )
                        )
                    })
                }
                // The whole list was replaced, so the adapter is told everything changed.
                adapter.notifyDataSetChanged()
            }, { activity.feedbackHint.showError(activity.getString(R.string.action_failure_warning)) })
    }
}
