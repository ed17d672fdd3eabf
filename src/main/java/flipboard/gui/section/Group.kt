package flipboard.gui.section

import device.DeviceInfo
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.Section
import kotlin.math.abs

/**
 * One page: a template and the items placed in its areas. Groups with the same template, items,
 * page type and pagebox are equal, so a rebuilt page list keeps the pages that did not change.
 */
class Group {
    enum class GroupPageType { REGULAR, LOADING, NO_CONTENT, AD, FAVORITE_COVER }

    val template: SectionPageTemplate
    val items: List<FeedItem>
    val pageType: GroupPageType
    val pagebox: SidebarGroup?
    val isPageboxUsed: Boolean
    val ad: AdManager.AdHolder?
    var hideHeader = false
    var franchiseMeta: FranchiseArgs? = null
    var openMeasurementVerification: List<Ad.VerificationScript>? = null
    var firstItemDisplayNumber = 0
    var score = 0

    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: GroupPageType) {
        this.template = template
        items = listOf(item)
        this.pageType = pageType
        pagebox = null
        isPageboxUsed = false
        ad = null
    }

    /** The page of a full-page ad: its item reports the ad's display. */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: AdManager.AdHolder) {
        this.template = template
        items = listOf(item.apply { metricValues = ad.ad.metricValues })
        pageType = GroupPageType.AD
        pagebox = null
        isPageboxUsed = false
        this.ad = ad
    }

    constructor(pageType: GroupPageType) {
        template = PageTemplates.loading
        items = emptyList()
        this.pageType = pageType
        pagebox = null
        isPageboxUsed = false
        ad = null
    }

    /**
     * A page of its own for the pagebox.
     */
    constructor(section: Section, pagebox: SidebarGroup) {
        template = PageTemplates.defaultTemplate
        items = listOf(FeedItem("pagebox"))
        pageType = GroupPageType.REGULAR
        this.pagebox = pagebox
        isPageboxUsed = true
        ad = null
    }

    /**
     * Fills the template's areas with the leading items, in order, and sums how well each fits
     * its area. A pagebox takes the last area of a page with several areas. Where allowed, the
     * last area, when small, stacks up to three text-only items into one "list" item.
     */
    constructor(
        section: Section,
        template: SectionPageTemplate,
        items: List<FeedItem>,
        pagebox: SidebarGroup?,
        isPortrait: Boolean,
        firstItemDisplayNumber: Int,
        pageIndex: Int,
        canCollapseToStackGroup: Boolean,
    ) {
        this.template = template
        pageType = GroupPageType.REGULAR
        ad = null
        this.firstItemDisplayNumber = firstItemDisplayNumber
        val areas = template.getAreas(isPortrait)
        val width = DeviceInfo.pageWidthHint()
        val height = DeviceInfo.pageHeightHint()
        val pageboxArea = if (pagebox != null && areas.size > 1) areas.size - 1 else -1
        val placed = ArrayList<FeedItem>(areas.size)
        var next = 0
        for ((i, area) in areas.withIndex()) {
            if (i == pageboxArea) {
                placed.add(FeedItem("pagebox"))
                continue
            }
            if (next >= items.size) break
            var item = items[next++]
            if (canCollapseToStackGroup && i == areas.size - 1 && area.getWidth(isPortrait) * area.getHeight(isPortrait) <= 0.25f) {
                val stack = items.subList(next - 1, minOf(next + 2, items.size)).takeWhile { it.isTextOnly() }
                if (stack.size > 1) {
                    item = FeedItem("list").apply { referredByItems = stack }
                    next += stack.size - 1
                }
            }
            if (template.itemTypes?.contains(item.type) == false) score -= 1000
            score += calculateItemScore(width, height, area, section, item, isPortrait, null)
            placed.add(item)
        }
        // The first page should open with a picture.
        if (pageIndex == 0 && placed.firstOrNull()?.availableImage == null) score -= 20
        this.items = placed
        this.pagebox = if (pageboxArea >= 0) pagebox else null
        isPageboxUsed = pageboxArea >= 0
    }

    override fun equals(other: Any?): Boolean {
        return other is Group && other.template === template && other.pageType == pageType && other.pagebox === pagebox && other.items == items
    }

    override fun hashCode(): Int = (template.hashCode() * 31 + pageType.hashCode()) * 31 + items.hashCode()

    companion object {
        private fun FeedItem.isTextOnly() = !isImage && !isVideo && !isAlbum && !isType("list") && availableImage == null

        /**
         * How well the item fits the area on a page of the given pixel size; the reasons for each
         * part of the score are appended to [reason].
         */
        @JvmStatic
        fun calculateItemScore(width: Int, height: Int, area: SectionPageTemplate.Area, section: Section, item: FeedItem, portrait: Boolean, reason: StringBuilder?): Int {
            val areaWidth = area.getWidth(portrait) * width
            val areaHeight = area.getHeight(portrait) * height
            val share = area.getWidth(portrait) * area.getHeight(portrait)
            var score = 0
            fun add(points: Int, why: String) {
                score += points
                reason?.append(why)?.append(' ')?.append(points)?.append("; ")
            }

            val image = item.availableImage
            when {
                // Hidden items show a small placeholder.
                section.shouldHideItem(item) -> add(((1 - share) * 30).toInt(), "hidden")
                item.isImage || item.isVideo || item.isAlbum -> add((share * 100).toInt(), "media")
                image != null -> add((40 + share * 40).toInt(), "post with image")
                else -> {
                    // Short text wants a small area, long text up to 0.6 of the page.
                    val textLength = (item.title?.length ?: 0) + (item.strippedExcerptText?.length ?: 0)
                    val idealShare = (textLength / 1000f).coerceIn(0.2f, 0.6f)
                    add((60 - abs(share - idealShare) * 100).toInt(), "text")
                }
            }
            if (image != null && image.width > 0 && image.height > 0 && areaWidth > 0 && areaHeight > 0) {
                val shapeRatio = (image.width.toFloat() / image.height) / (areaWidth / areaHeight)
                add(if (shapeRatio in 0.67f..1.5f) 20 else -20, "image shape")
            }
            if (item.isVideo && areaWidth < areaHeight) add(-20, "tall video")
            return score
        }
    }
}
