/*
 * Inflates its layout into itself as a centred vertical column and looks up its four child views
 * once. bind() fills them from a section and an invite and wires the accept button. A successful
 * accept hides the button through the callback passed to acceptInvite.
 */
package views

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.showInvalidInviteFailure
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.Section
import flipboard.util.ImageLoader
import extensions.UiUtils
import util.asFlipboardActivity

/** The cover page of a magazine the user is invited to: its image, title and description, and an accept button. */
class SectionCoverView(context: Context) : LinearLayout(context) {
    private val imageView: ImageView
    private val titleView: TextView
    private val descriptionView: TextView
    private val acceptButton: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Inflating with this view as the root makes the layout's views its children, which is why
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.section_cover_view, this)
        imageView = findViewById(R.id.section_cover_image)
        titleView = findViewById(R.id.section_cover_title)
        descriptionView = findViewById(R.id.section_cover_description)
        acceptButton = findViewById(R.id.section_cover_accept)
    }

    /** The accept button accepts [invite], or explains why it can't when it is the invalid invite. */
    fun bind(section: Section, invite: Invite) {
        // The section's own image comes first, and the section info's image is the fallback.
        ImageLoader.with(context).load(section.sectionImage ?: section.sectionInfo.image).into(imageView)
        titleView.text = invite.title ?: section.title
        UiUtils.setTextOrGone(descriptionView, section.sectionInfo.description)
        // Set visible on every bind, because a successful accept leaves the button GONE on this
        // view.
        acceptButton.visibility = View.VISIBLE
        acceptButton.setOnClickListener {
            val activity = asFlipboardActivity()
            // === compares identity, so only the shared invalidInvite instance takes the failure
            // branch.
            if (invite === invalidInvite) {
                showInvalidInviteFailure(activity, invite)
            } else {
                acceptInvite(activity, section, section.remoteId) { acceptButton.visibility = View.GONE }
            }
        }
    }
}
