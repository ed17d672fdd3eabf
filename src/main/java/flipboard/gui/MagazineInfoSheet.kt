/*
 * Builds a bottom sheet from the section id stored in its arguments. newInstance writes the remote
 * id. onCreateView looks the section up among the user's sections and stacks one text view per
 * non-empty field, in the order title, author line, description.
 */
package flipboard.gui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A sheet telling about a magazine: its title, author and description.
 */
class MagazineInfoSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // When no section is found, every field below is null and the sheet holds only its
        // padding.
        val section = FlipboardManager.instance.user.findSection(requireArguments().getString(ARG_SECTION_ID))
        val padding = resources.getDimensionPixelSize(R.dimen.item_padding_outer)
        val author = section?.authorDisplayName?.let { getString(R.string.section_header_author_format, it) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            for (text in listOf(section?.title, author, section?.sectionInfo?.description)) {
                if (!text.isNullOrEmpty()) addView(FLTextView(context).apply { this.text = text })
            }
        }
    }

    companion object {
        private const val ARG_SECTION_ID = "section_id"

        /**
         * Use this rather than the bare constructor, or requireArguments throws in onCreateView.
         */
        fun newInstance(section: Section): MagazineInfoSheet = MagazineInfoSheet().apply {
            arguments = Bundle().apply { putString(ARG_SECTION_ID, section.remoteId) }
        }
    }
}
