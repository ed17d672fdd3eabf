/*
 * Inflates a layout holding a search field and a RecyclerView, and lists a header followed by one
 * row per followed section that is not a board. All wiring happens in the constructor, so the rows
 * reflect the user's sections at that moment, and isAlreadyAdded is asked once per section then.
 * Callers attach contentView wherever they show the picker.
 */
package sources

import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.ActionItemModel
import flipboard.gui.section.HeaderItem
import flipboard.gui.section.ItemListAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Picks sources for a board from the sections the user follows: a tap hands back that section
 * (ones already added only say so); the search field hands its query to [onSearch].
 */
class SourcePicker(
    activity: FlipboardActivity,
    private val onPicked: (List<Section>) -> Unit,
    private val isAlreadyAdded: (Section) -> Boolean,
    private val onSearch: (String?) -> Unit,
) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.source_search_list, null)

    init {
        val searchField: EditText = contentView.findViewById(R.id.source_search_field)
        // Returning true only for the search action consumes that action. A blank query reaches
        // onSearch as null; for example, "  " gives null.
        searchField.setOnEditorActionListener { field, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) onSearch(field.text.toString().ifBlank { null }) }
        }
        val added = activity.getString(R.string.source_already_added)
        val rows = FlipboardManager.instance.user.sections.filter { !it.isBoard() }.map { section ->
            val isAdded = isAlreadyAdded(section)
            // isAdded is captured per row, so tapping an already added row does nothing, and
            // onPicked always receives a one-section list.
            ActionItemModel(
                section.title,
                if (isAdded) added else null,
                section.service,
                section.sectionImage,
                null,
                0,
                true,
                { if (!isAdded) onPicked(listOf(section)) },
            )
        }
        val adapter = ItemListAdapter()
        adapter.items = listOf(HeaderItem(activity.getString(R.string.source_picker_header))) + rows
        val list: RecyclerView = contentView.findViewById(R.id.source_search_list)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }
}
