/*
 * Builds and starts intents for sections supplied by the companion factories. Most factories reuse
 * the user's section with the same remote id and add a new one when none is found. forLink builds
 * a fresh section from the link, and forSectionId goes through findOrCreateSection. applyAd copies
 * ad referral details onto the target. start, startFrom and startActivity all funnel into
 * createIntent, which chooses between the service login screen and SectionActivity at call time.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SignInActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import tracking.ItemTracker

/**
 * Builds and starts intents that open a [Section] in [SectionActivity],
 * or the service login screen when the section's service needs a login first.
 */
class SectionNavigator private constructor(private val section: Section) {

    /**
     * If the section's service requires login and the user is not logged into it, returns a
     * ServiceLoginActivity intent carrying only the service and navFrom. Origin ids, description,
     * hideHeader, filter and extras are then ignored. Otherwise it builds the SectionActivity
     * intent.
     */
    fun createIntent(
        context: Context, navFrom: String, originSectionId: String? = null, originItemId: String? = null,
        description: String? = null, hideHeader: Boolean = false, filter: UsageEvent.Filter? = null,
        extras: ((Intent) -> Unit)? = null,
    ): Intent {
            val sectionId = section.remoteId
            return FlipboardManager.instance.let { manager ->
                if (manager.requiresServiceLogin(section.service) && !manager.user.isLoggedIn(section.service)) {
                    Intent(context, ServiceLoginActivity::class.java).apply {
                        putExtra("service", section.service)
                        putExtra(SignInActivity.EXTRA_OPENED_FROM, navFrom)
                    }
                } else {
                    SectionActivity.createIntent(context, sectionId, navFrom, originSectionId, originItemId, description, hideHeader, filter).apply {
                        // The false flag is written only when the context is a FlipboardActivity
                        // that was not launched by one. In every other case the extra is left
                        // unset.
                        if (context is FlipboardActivity && !context.launchedByFlipboardActivity) {
                            putExtra("launched_by_flipboard_activity", false)
                        }
                        // extras runs after the default extras are added, so it can overwrite
                        // them.
                        extras?.invoke(this)
                    }

                }
            }
    }

    /**
     * start and startFrom are shortcuts that leave the remaining startActivity parameters at their
     * defaults.
     */
    fun start(context: Context, navFrom: String) {
        startActivity(context, navFrom)
    }

    fun startFrom(context: Context, navFrom: String, originSectionId: String?, originItemId: String?) {
        startActivity(context, navFrom, originSectionId, originItemId)
    }

    fun startActivity(
        context: Context, navFrom: String, originSectionId: String? = null,
        originItemId: String? = null, description: String? = null,
        hideHeader: Boolean = false, filter: UsageEvent.Filter? = null, extras: ((Intent) -> Unit)? = null,
    ) {
        context.startActivity(createIntent(context, navFrom, originSectionId, originItemId, description, hideHeader, filter, extras))
    }


    companion object Factory {

        /** Navigate using a section ID and optional details. */
        @JvmStatic
        @JvmOverloads
        fun forSectionId(
            sectionId: String, title: String? = null, description: String? = null,
            service: String? = "flipboard", imageUrl: String? = null,
            ad: Ad? = null, section: Section? = null, extraParams: Map<String, Any>? = null,
        ): SectionNavigator {
            // Ad referral data and extraParams are then set on whatever section
            // findOrCreateSection returns.
            val newSection =
                FlipboardManager.instance
                    .user
                    .findOrCreateSection(sectionId, null, title, service, imageUrl, false, description)

            applyAd(newSection, ad, section)
            // extraParams is passed even when it is null.
            newSection.setExtraParams(extraParams)

            return SectionNavigator(newSection)
        }

        /** Navigate using a full [Section] object. */
        @JvmStatic
        fun forSection(section: Section): SectionNavigator {
            val user = FlipboardManager.instance.user
            // Adds the section only when no section with its remoteId is stored. The given
            // instance is navigated to either way, even if a different instance with that id is
            // the one stored.
            if (user.findSection(section.remoteId) == null) {
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /** Navigate using a [FeedSectionLink]. */
        @JvmStatic
        fun forFeedLink(sectionLink: FeedSectionLink): SectionNavigator {
            return forFeedLinkWithAd(sectionLink, null, null)
        }

        /** Navigate using a [FeedSectionLink]. */
        @JvmStatic
        fun forFeedLinkWithAd(
            sectionLink: FeedSectionLink, ad: Ad? = null, section: Section? = null,
        ): SectionNavigator {
            val link = sectionLink.toValidSectionLink()
            // The !! throws NullPointerException when toValidSectionLink returns null for this
            // link.
            return forLink(link!!, ad, section)
        }

        /** Navigate using a [ValidSectionLink]. */
        @JvmStatic
        fun forLink(sectionLink: ValidSectionLink, ad: Ad? = null, section: Section? = null): SectionNavigator {
            // Builds a new section from the link on each call, without looking up or adding to the
            // user's sections, unlike the lookup factories.
            val linkedSection = Section.fromSectionLink(sectionLink)
            applyAd(linkedSection, ad, section)
            return SectionNavigator(linkedSection)
        }

        /** Navigate using a [TocSection]. */
        fun forTocSection(tocSection: TocSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            // Reuses the user's section with this remoteid, otherwise builds one from the
            // TocSection and adds it to the user before navigating.
            val section = user.findSection(tocSection.remoteid) ?: run {
                val newSection = Section(tocSection)
                user.addSection(newSection)
                newSection
            }
            return SectionNavigator(section)
        }

        /** Navigate using a [SearchResultItem]. */
        fun forSearchResult(searchResultItem: SearchResultItem): SectionNavigator {
            val user = FlipboardManager.instance.user
            // remoteid is converted with toString() for both the lookup and the section's
            // identity, so the stored key is its string form.
            val section = user.findSection(searchResultItem.remoteid.toString()) ?: run {
                val newSection = Section(searchResultItem)
                user.addSection(newSection)
                newSection
            }
            return SectionNavigator(section)
        }

        /** Navigate using a [ContentDrawerListItemSection]. */
        @JvmStatic
        fun forDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            // Same lookup-or-add rule as forSearchResult, keyed by the string form of remoteid.
            val section = user.findSection(sectionItem.remoteid.toString()) ?: run {
                val newSection = Section(sectionItem)
                user.addSection(newSection)
                newSection
            }
            return SectionNavigator(section)
        }

        /**
         * Does nothing when ad is null. Otherwise it stamps the ad id, tracking id and metrics
         * onto the target, plus originSection's remoteId when one is given.
         */
        private fun applyAd(target: Section, ad: Ad?, originSection: Section?) {
            if (ad != null) {
                target.setReferringAdId(ad.ad_id)
                target.setReferringAdTrackingId(ItemTracker.getAdTrackingId(ad))
                originSection?.let { target.setReferringSectionId(originSection.remoteId) }
                target.setReferringAdMetrics(ad.getMetricValues())
            }
        }

        /** Navigate with an explicit list of items and sidebar groups. */
        fun forTitledSection(
            sectionId: String,
            subtitle: String?,
            title: String,
            groups: List<SidebarGroup>?,
            items: List<FeedItem> = emptyList(),
        ): SectionNavigator {
            val user = FlipboardManager.instance.user
            // items and groups are used only when a new section is built. An existing section is
            // returned unchanged, and a new one is added to the user by forSection because its id
            // is not yet stored.
            val section = user.findSection(sectionId) ?: Section(sectionId, subtitle, title, items, groups)
            return forSection(section)
        }
    }

}
