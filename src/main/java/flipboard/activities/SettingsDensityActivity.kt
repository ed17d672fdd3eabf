/*
 * Builds a density picker entirely in code: a padded vertical layout with a title and one radio
 * button per DENSITIES entry, with the section's current density checked. Picking another option
 * saves it on the section and closes the screen. densityTitle is static and reads resources
 * through the app context, so it can label a density without this screen.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import core.R
import flipboard.gui.FLTextView
import flipboard.service.FlipboardManager

/**
 * Picks the layout density of the section named by the "extra_section_id" extra.
 */
class SettingsDensityActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val section = FlipboardManager.instance.user.findSection(sectionId)
        // A missing or unknown section id closes the screen before any view is built.
        if (section == null) {
            finish()
            return
        }
        val padding = resources.getDimensionPixelSize(R.dimen.item_padding_outer)
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        screen.setPadding(padding, padding, padding, padding)
        screen.addView(FLTextView(this).apply { setText(R.string.layout_density) })
        val options = RadioGroup(this)
        screen.addView(options)
        DENSITIES.forEachIndexed { index, density ->
            options.addView(RadioButton(this).apply {
                // Ids start at 1 so that a checked id maps back to DENSITIES by subtracting one.
                // For example, id 2 is "normal".
                id = index + 1
                text = densityTitle(density, false)
                isChecked = density == section.layoutDensity()
            })
        }
        // The listener is attached after the initial check is set, so that check neither saves nor
        // finishes. Tapping the option already checked fires nothing, so the screen stays open.
        options.setOnCheckedChangeListener { _, checkedId ->
            section.setLayoutDensity(DENSITIES[checkedId - 1])
            finish()
        }
        setContentView(screen)
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private val DENSITIES = listOf("compact", "normal", "spacious")

        /** The name of [density]; [short] leaves out the description. */
        @JvmStatic
        fun densityTitle(density: String, short: Boolean): String {
            val resources = FlipboardManager.instance.appContext.resources
            // Any value other than compact or spacious, including an unknown one, is labelled as
            // normal.
            val name = when (density) {
                "compact" -> R.string.density_compact
                "spacious" -> R.string.density_spacious
                else -> R.string.density_normal
            }
            if (short) return resources.getString(name)
            val description = when (density) {
                "compact" -> R.string.density_compact_description
                "spacious" -> R.string.density_spacious_description
                else -> R.string.density_normal_description
            }
            return resources.getString(name) + ": " + resources.getString(description)
        }
    }
}
