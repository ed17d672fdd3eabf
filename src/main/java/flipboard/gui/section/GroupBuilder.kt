/*
 * Turns a section's feed items into page groups, each pairing a SectionPageTemplate with the items
 * it holds. buildPageGroup is the main path: it tries a forced template first, then fixed choices
 * for numbered sections and for albums or covers, then findBestGroup. findBestGroup scores the
 * allowed templates, subtracting penalties for types repeated from recent pages and adding the
 * score of the best page that could follow. Each call returns the items it placed, and
 * buildFranchiseGroups removes them from its pool before building the next page. The forced
 * template comes from a debug picker and stays in effect for the life of the process.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.appcompat.app.AlertDialog

import flipboard.gui.lazyInteger
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.ActivityItemConverter
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.LogChannel

import flipboard.util.DialogHelper
import helpers.ErrorReporter
import device.DeviceInfo
import res.Bools
import res.Integers

import kotlin.math.ceil

/**
 * Selects the appropriate [SectionPageTemplate]s to display the given list of [FeedItem]s.
 */
object GroupBuilder {
    /**
     * Set only by showTemplatePicker; while non-null, buildPageGroup uses it for every page that
     * still has at least as many items as the template needs.
     */
    private var forcedTemplate: SectionPageTemplate? = null
    private val logger = LogChannel.create("templates")

    @JvmStatic
    val defaultTemplate: SectionPageTemplate = PageTemplates.defaultTemplate

    /**
     * Used as a fallback in some cases where we want to skip trying to "guess" the best template.
     */
    private val fallbackTemplate = when {
        // Chosen once, when the object is first used: tablets get the default template, and other
        // devices get the alternate or plain fallback depending on a resource flag.
        FlipboardManager.instance.isTablet -> defaultTemplate
        FlipboardManager.instance.resources.getBoolean(Bools.useAlternateFallbackTemplate) -> PageTemplates.alternateFallbackTemplate
        else -> PageTemplates.fallbackTemplate
    }

    /**
     * Read from resources on first access and subtracted from every page index passed to
     * buildPageGroup.
     */
    private val pageIndexOffset by FlipboardManager.instance.resources.lazyInteger(Integers.pageIndexOffset)

    /**
     * Inline with a lambda so the message string is built only when the channel is enabled; the
     * main channel logs under the bare tag, and other channels under the tag plus the channel
     * name.
     */
    private inline fun logDebug(message: () -> String) {
        val log = logger
        if (log.isEnabled) {
            Log.d(if (log === LogChannel.main) LogChannel.tag else LogChannel.tag + ": " + log.name, message())
        }
    }

    /**
     * The ad page uses the default template with a blank image-type item that takes the section's
     * service, passed alongside the ad holder.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.AdHolder): Group {
        return Group(section, defaultTemplate, FeedItem().apply {
            type = "image"
            service = section.service
        }, ad)
    }

    /**
     * Create a group for the adItem
     */
    @JvmStatic
    fun createItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Group.GroupPageType.REGULAR)
    }

    fun createLoadingGroup(): Group {
        return Group(Group.GroupPageType.LOADING)
    }

    fun createNoContentGroup(): Group {
        return Group(Group.GroupPageType.NO_CONTENT)
    }

    /**
     * Splits a franchise item's children into as many pages as they need; every returned page gets
     * franchise metadata with its own page number and the final page count.
     */
    @JvmStatic
    fun buildFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, firstItemDisplayNumber: Int, pageIndex: Int): List<Group> {
        val groups = mutableListOf<Group>()
        val items = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach {
            if (!section.isItemHidden(it)) {
                // Only for a likes franchise on a profile owned by the item's user are activity
                // items replaced by their content item; if the converter returns null, the
                // activity item itself is kept.
                if ("likes" == franchiseItem.groupType && it.isActivityItem && section.isProfile() && section.isOwnedBy(it.userid)) {
                    // use the content item carried by the activity item, if there is one
                    items.add(ActivityItemConverter.toContentItem(it) ?: it)
                } else {
                    items.add(it)
                }
            }
            // Runs for every child, including the hidden ones that were not added.
            it.parentGroup = franchiseItem
        }
        var pageInFranchise = 0

        // Loops until every visible child is placed; each pass must remove at least one item for
        // the loop to end.
        while (items.isNotEmpty()) {
            // A preferred layout applies only while enough items remain to fill it, and equalStack
            // also needs every remaining item to be a video; otherwise the page is chosen as for
            // any section page.
            val equalStackTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "equalStack" && items.all { it.isVideo } && items.size >= PageTemplates.equalStackTemplate.numberOfItems
            val threeUpCoverTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover" && items.size >= PageTemplates.threeUpCoverTemplate.numberOfItems
            val fourUpGridTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid" && items.size >= PageTemplates.fourUpGridTemplate.numberOfItems
            var group: Group?
            when {
                equalStackTemplate -> {
                    // Preferred layouts fill one portrait group; the items it can't place go on
                    // the next pages.
                    group = Group(section, PageTemplates.equalStackTemplate, items, null, true, firstItemDisplayNumber, pageIndex, true)
                    items.removeAll(collectItems(group))
                }

                threeUpCoverTemplate -> {
                    group = Group(section, PageTemplates.threeUpCoverTemplate, items, null, true, firstItemDisplayNumber, pageIndex, true)
                    items.removeAll(collectItems(group))
                }

                fourUpGridTemplate -> {
                    group = Group(section, PageTemplates.fourUpGridTemplate, items, null, true, firstItemDisplayNumber, pageIndex, true)
                    items.removeAll(collectItems(group))
                }

                else -> {
                    // Each page is picked against the same precedingGroups, not against franchise
                    // pages built earlier in this loop, and with a fresh empty pagebox list, so no
                    // pagebox lands on a franchise page.
                    val (pageGroup, processedItems) = buildPageGroup(section, items, precedingGroups, mutableListOf(), firstItemDisplayNumber, pageIndex, true)
                    group = pageGroup
                    items.removeAll(processedItems)
                }
            }

            if (group != null) {
                val franchiseArgs = FranchiseArgs(franchiseItem).apply {
                    title = franchiseItem.title
                    // The remote id and footer title come from the detail link and stay unset when
                    // the franchise has none.
                    franchiseItem.detailSectionLink?.also {
                        remoteId = it.remoteid
                        footerTitle = it.title
                    }
                    // Post-increment numbers the pages 0, 1, 2 in build order.
                    this.pageInFranchise = pageInFranchise++
                }
                group.franchiseMeta = franchiseArgs
                // Null when the franchise carries no ad.
                group.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                groups.add(group)
            }
        }

        // The total is known only once the loop ends, so it is filled in afterwards; with three
        // pages, each one gets 3.
        groups.forEach {
            it.franchiseMeta?.totalPagesInFranchise = groups.size
        }
        return groups
    }

    /**
     * Creates a group with the appropriate template for given items and figures out how many items
     * are placed in the group.
     */
    @JvmStatic
    fun buildPageGroup(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        firstItemDisplayNumber: Int,
        pageIndex: Int,
        canCollapseToStackGroup: Boolean,
    ): Pair<Group?, List<FeedItem>> {
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                ErrorReporter.report(
                    IllegalStateException("Brand safety checks caused potential section loading issue"),
                    "There are ${items.size} non-brand safe items. " +
                        "Section EOF: ${section.isEOF}. " +
                        "There are ${precedingGroups.size} pages."
                )
            }
            // An empty list yields no group and no placed items.
            return Pair(null, emptyList())
        }

        // The caller's value is shifted down by the offset read from resources. With offset 2,
        // an input of 5 gives 3.
        val realPageIndex = pageIndex - GroupBuilder.pageIndexOffset
        // Orientation is read once here and then used for template areas and all scoring of this
        // page.
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val templateOverride = forcedTemplate
        // When fewer items remain than the forced template needs, it is skipped and normal
        // selection runs.
        if (templateOverride != null && templateOverride.numberOfItems <= items.size) {
            val overrideGroup = Group(section, templateOverride, items, null, isPortrait, firstItemDisplayNumber, realPageIndex, canCollapseToStackGroup)
            return Pair(overrideGroup, collectItems(overrideGroup))
        }

        val firstItem = items[0]

        val group = when {
            // Numbered sections skip scoring and always use the fallback template chosen at
            // start-up.
            section.meta.numbered -> Group(section, fallbackTemplate, items, null, isPortrait, firstItemDisplayNumber, realPageIndex, canCollapseToStackGroup)
            // An album or section cover takes a page to itself with the default template.
            firstItem.isAlbum || firstItem.isSectionCover -> Group(section, defaultTemplate, firstItem, Group.GroupPageType.REGULAR)
            else -> findBestGroup(
                section,
                items,
                precedingGroups,
                pageboxes,
                firstItemDisplayNumber,
                realPageIndex,
                isPortrait,
                1,
                canCollapseToStackGroup,
            )
        }

        group?.let {
            // Numbering continues from the latest preceding group with a positive start number.
            // With start 4 and 3 items, its last number is 6, so this group starts at 7; if none
            // is found, it starts at 1. A group with no items counts its start number as its last.
            var i = precedingGroups.size - 1
            var startFrom = 0
            while (i >= 0 && startFrom == 0) {
                val b = precedingGroups[i]
                if (b.firstItemDisplayNumber > 0) {
                    startFrom = b.firstItemDisplayNumber + if (b.items.size > 0) b.items.size - 1 else 0
                }

                i--
            }

            // This replaces whatever start number the group was constructed with, for every kind
            // of group chosen above.
            it.firstItemDisplayNumber = startFrom + 1
        }

        // Let's take a simple layout instead
        val finalGroup = group ?: Group(section, defaultTemplate, items.first(), Group.GroupPageType.REGULAR)

        // These are the items the caller treats as consumed, list referrers included.
        val processedItems = collectItems(finalGroup)

        // Debugging
        if (logger.isEnabled) {
            val pageWidth = DeviceInfo.pageWidthHint()
            val pageHeight = DeviceInfo.pageHeightHint()
            val areas = finalGroup.template.getAreas(isPortrait)
            logDebug { "template: ${finalGroup.template.name} - ${finalGroup.template.description}" }
            for (i in finalGroup.items.indices) {
                val reason = StringBuilder()
                val score = Group.calculateItemScore(pageWidth, pageHeight, areas[i], section, finalGroup.items[i], isPortrait, reason)
                logDebug { "item score: ${finalGroup.items[i].hashCode()}, $score, ${finalGroup.items[i].type}, ${finalGroup.items[i].id}, ${finalGroup.items[i].title}, $reason" }
            }
            logDebug { "group score: ${finalGroup.score}" }
        }
        return finalGroup to processedItems
    }

    /**
     * A "list" item stands for its referring items: they are placed with it, and it is placed
     * itself too, even with none.
     */
    private fun collectItems(group: Group): List<FeedItem> {
        val items = mutableListOf<FeedItem>()
        group.items.forEach {
            // Referring items go ahead of the list item in the result, and a null referredByItems
            // adds nothing.
            if (it.isType("list")) {
                it.referredByItems?.let { items.addAll(it) }
            }
            items.add(it)
        }
        return items
    }

    /**
     * Returns the highest-scoring group among the allowed templates that fit, or null when none
     * fits and no edu pagebox applies. Each level of recursion lowers lookAhead by one, so a call
     * with 1 scores one extra page.
     */
    private fun findBestGroup(
        section: Section,
        items: List<FeedItem>,
        allGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        firstItemDisplayNumber: Int,
        realPageIndex: Int,
        isPortrait: Boolean,
        lookAhead: Int,
        canCollapseToStackGroup: Boolean,
    ): Group? {
        var best: Group? = null
        val templates = filterTemplates(section, allGroups)
        // Index 0 applies to the page just before this one, index 1 to the page before that, and
        // so on; tablets look back five pages, other devices four.
        val penalties = when {
            FlipboardManager.instance.isTablet -> arrayOf(500, 100, 120, 400, 10).toIntArray()
            else -> intArrayOf(50, 15, 5, 5)
        }

        var pagebox: SidebarGroup? = null
        var isEduPagebox = false
        // Takes the first pagebox that has reached its page index, shows inline, and has items or
        // is an edu module; later matches are ignored.
        for (i in pageboxes) {
            if (pagebox == null) {
                val hint = i.pageboxHints
                val currentPageindex = allGroups.size
                if (hint != null && hint.pageIndex <= currentPageindex && i.showInline) {
                    val eduTemplateIfNeeded = SidebarGroup.RenderHints.EDU_MODULES.contains(hint.type)
                    if (i.hasItems() || eduTemplateIfNeeded) {
                        pagebox = i
                        isEduPagebox = eduTemplateIfNeeded
                    }
                }
            }
        }

        // An edu pagebox gets a page of its own, and no template is scored.
        if (pagebox != null && isEduPagebox) {
            best = Group(section, pagebox)
        } else {
            for (preferredTemplate in templates) {
                val itemsSize = items.size
                if (preferredTemplate.numberOfItems > itemsSize) {
                    logDebug { "Can't try ${preferredTemplate.name}, not enough items" }
                    continue
                }

                if (preferredTemplate.maxFrequency > 0) {
                    // With maxFrequency 0.25 and ten preceding groups, minFrequency is 4 and the
                    // last three groups are checked, so the template can't repeat within four
                    // pages. With one group or none, the range is empty and nothing is excluded.
                    val minFrequency = minOf(ceil(1f / preferredTemplate.maxFrequency).toInt(), allGroups.size - 1)

                    val recentGroups = (allGroups.size - 1 downTo allGroups.size - minFrequency + 1).map {
                        allGroups[it]
                    }
                    if (recentGroups.isNotEmpty() && recentGroups.any { it.template === preferredTemplate }) {
                        logDebug { "Can't try ${preferredTemplate.name}, it was excluded because it was overused" }
                        continue
                    }
                }

                // The picked pagebox, if any, is offered to every candidate.
                val g = Group(section, preferredTemplate, items, pagebox, isPortrait, firstItemDisplayNumber, realPageIndex, canCollapseToStackGroup)
                logDebug { "Trying ${preferredTemplate.name} with $itemsSize items left. Initial score is ${g.score}" }

                // On tablets, a default-template page whose first item has a caption gains 100 per
                // caption character, so a 40-character caption adds 4000.
                if (
                    FlipboardManager.instance.isTablet &&
                    g.template == defaultTemplate &&
                    g.items.firstOrNull()?.captionText != null
                ) {
                    g.score += (g.items.firstOrNull()?.captionText?.length ?: 0) * 100
                }

                // penalize types shared with recent pages, more for the closer ones
                for (i in allGroups.size - 1 downTo 0) {
                    val g2 = allGroups[i]
                    val delta = allGroups.size - i // can be between 1 and 4
                    // The loop stops past the last penalty, so it looks at most five groups back
                    // on tablets and four elsewhere.
                    if (delta > penalties.size) break
                    for (type2 in preferredTemplate.types) {
                        for (type1 in g2.template.types) {
                            if (type2 == type1) {
                                // Every matching type pair subtracts the penalty divided across
                                // the candidate's types by integer division: on a phone, a
                                // two-type candidate that shares one type with the previous page
                                // loses 50 / 2 = 25.
                                val penalty = penalties[delta - 1] / preferredTemplate.types.size
                                g.score -= penalty
                            }
                        }
                    }
                }

                // looking ahead - how well will future pages work if we pick this one?
                if (lookAhead > 0) {
                    logDebug { "Score for ${preferredTemplate.name} without looking ahead: ${g.score}" }
                    // The look-ahead works on copies: the remaining items minus those g placed,
                    // the history with g appended, and the pageboxes minus g's, so the recursion
                    // leaves the real lists untouched.
                    val mm = ArrayList(items).apply {
                        removeAll(g.items)
                    }
                    val h = ArrayList<Group>(allGroups.size + 1).apply {
                        addAll(allGroups)
                        add(g)
                    }
                    val boxes = ArrayList(pageboxes)
                    if (g.pagebox != null) {
                        boxes.remove(g.pagebox)
                    }

                    logDebug { "Looking ahead ${lookAhead} pages" }
                    val best2 = findBestGroup(
                        section,
                        mm,
                        h,
                        boxes,
                        firstItemDisplayNumber,
                        realPageIndex,
                        isPortrait,
                        lookAhead - 1,
                        canCollapseToStackGroup,
                    )

                    if (best2 != null) {
                        // g's score becomes its own plus the best following page's score, so a
                        // template that leaves poor leftovers can lose to one that scored lower on
                        // its own.
                        g.score += best2.score
                        logDebug { "Score for ${preferredTemplate.name} after looking ahead: ${g.score}" }
                    } else {
                        logDebug { "Nothing to look ahead to for ${preferredTemplate.name}" }
                    }
                }

                // The strict comparison keeps the earlier template on a tie, so template order
                // decides ties.
                if (best == null || best!!.score < g.score) {
                    best = g
                }
            }
        }
        // Removes the chosen pagebox from the caller's list, so later calls given the same list
        // won't pick it again.
        if (pagebox != null) {
            pageboxes.remove(pagebox)
        }

        return best
    }

    private fun filterTemplates(section: Section, groups: List<Group>): List<SectionPageTemplate> {
        if (section.service == "mastodon") {
            return listOf(PageTemplates.defaultTemplate)
        }
        // Restriction is passed on to isAllowedAsFirstPage, and on tablets it also removes the
        // default template from every page, not only the first.
        val isRestrictedSection = section.partnerId == "nytimes" || section.partnerId == "ft"
        val isTablet = FlipboardManager.instance.isTablet
        val newsroomSingleColumn = isRestrictedSection && isTablet

        // Without preceding groups keep only templates allowed as first page,
        // and drop the default template for restricted sections on tablets
        return FlipboardManager.instance.sectionPageTemplates.filter {
            groups.isNotEmpty() || it.isAllowedAsFirstPage(isRestrictedSection)
        }.filterNot { newsroomSingleColumn && it === defaultTemplate }
    }

    /**
     * Read-only access to the forced and fallback templates.
     */
    val forcedTemplateValue get() = forcedTemplate

    val fallbackTemplateValue get() = fallbackTemplate

    /**
     * Lists every configured template after a first entry that clears the override; the choice is
     * stored in forcedTemplate until the process ends, and onSelected receives the chosen name.
     */
    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val templates = listOf("(Not forced)") + FlipboardManager.instance.sectionPageTemplates.map {
            it.name
        }
        val templateNames = templates.toTypedArray()
        DialogHelper.withTitle(AlertDialog.Builder(context), "Force section template\n(applies until app killed)").setItems(templateNames) { _, i ->
            val templateName = templateNames[i]
            forcedTemplate = when {
                templateName == "(Not forced)" -> null
                else -> FlipboardManager.instance.getSectionPageTemplate(templateName)
            }
            onSelected(templateName)
        }.show()
    }
}
