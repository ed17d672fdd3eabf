package flipboard.gui.section

import android.content.res.Resources
import com.google.gson.Gson
import flipboard.app.R
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/**
 * The page templates shipped in res/raw, read once. The named templates are the same instances as
 * the loaded list, so they can be compared by identity.
 */
object PageTemplates {
    private var templates: List<SectionPageTemplate>? = null

    /**
     * Every template, in the order template selection tries them.
     */
    @JvmStatic
    @Synchronized
    fun load(resources: Resources): List<SectionPageTemplate> {
        return templates ?: resources.openRawResource(R.raw.section_page_templates).reader().use {
            Gson().fromJson(it, Array<SectionPageTemplate>::class.java).toList()
        }.also { templates = it }
    }

    private fun named(name: String): SectionPageTemplate = load(FlipboardManager.instance.resources).first { it.name == name }

    val defaultTemplate by lazy { named("default") }
    val loading by lazy { named("loading") }
    val fallbackTemplate by lazy { named("fallback") }
    val alternateFallbackTemplate by lazy { named("alternateFallback") }
    val equalStackTemplate by lazy { named("equalStack") }
    val threeUpCoverTemplate by lazy { named("threeUpCover") }
    val fourUpGridTemplate by lazy { named("fourUpGrid") }
    val FULL_PAGE_VIDEO by lazy { named("fullPageVideo") }
    val SPONSORED_STORYBOARD by lazy { named("sponsoredStoryboard") }
    val HOME_CAROUSEL by lazy { named("homeCarousel") }
}
