/*
 * Opens a feed item in a Custom Tab that has an intent-share action button plus Share and Comments
 * menu items. openItemInCustomTab builds the icons and pending intents, logs an enter usage event,
 * and stores a return action on the activity. When that action runs, recordViewTime posts the
 * elapsed time and logs a viewed event. The trailing lambda handed to CustomTabHelper leads to
 * openArticle, which opens the item through openItemDirectly instead. useCustomTabs reads the
 * preference that decides whether this path is used.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import events.UsageEventFactory
import extensions.UiUtils
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import helpers.CustomTabHelper
import items.ItemWrapper
import res.Anims
import res.Colors
import res.Drawables
import res.Strings
import text.ItemText
import tools.withMutability

object ShareIntentHelper {
    /**
     * Sizes the bitmap to the drawable's intrinsic width and height, so the drawable must have a
     * positive intrinsic size for createBitmap to succeed. The !! throws if the lookup returns
     * null.
     */
    private fun drawableToBitmap(context: Context, drawableRes: Int): Bitmap {
        val drawable = UiUtils.getDrawable(context, drawableRes)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Builds the target of the tab's Comments menu item. FLAG_CANCEL_CURRENT cancels any matching
     * pending intent first, so the extras for this item and section are the ones delivered.
     */
    private fun buildCommentsPendingIntent(activity: FlipboardActivity, section: Section, feedItem: FeedItem, navFrom: String, filter: UsageEvent.Filter?): PendingIntent {
        val commentsIntent = CommentsActivity.createIntent(activity, section, feedItem, navFrom, false, filter)
        return PendingIntent.getActivity(activity.applicationContext, 7777, commentsIntent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false))
    }

    /**
     * Builds the Share menu item's target. It carries the plain item URL as EXTRA_TEXT, along with
     * extras that mark navigation from detail and launch from a custom tab.
     */
    private fun buildShareIntent(activity: FlipboardActivity, url: String): PendingIntent {
        val shareIntent = Intent(activity, ShareActivity::class.java)
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        shareIntent.putExtra("flipboard.extra.navigating.from", "detail")
        shareIntent.putExtra("flipboard.extra.from.custom.tab", true)

        return PendingIntent.getActivity(activity.applicationContext, 7777, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false))
    }

    /**
     * Builds the target of the toolbar action button, which is created with "detail" as the
     * nav-from value.
     */
    private fun buildIntentSharePendingIntent(activity: FlipboardActivity, item: ItemWrapper<FeedItem>, section: Section, navFrom: String): PendingIntent {
        val flipboardIntent = IntentShareActivity.createIntent(activity, section, item, navFrom)
        return PendingIntent.getActivity(activity.applicationContext, 7777, flipboardIntent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false))
    }

    private fun recordViewTime(openTime: Long, section: Section, item: ItemWrapper<FeedItem>) {
        // elapsedRealtime is monotonic, so clock changes do not skew the result. For example,
        // opening at 10000 ms and returning at 25000 ms gives 15000.
        val timeSpent = SystemClock.elapsedRealtime() - openTime

        // The same duration is both posted on the bus under the section's remoteId and set as
        // time_spent on the viewed event.
        FeedActionsHandler.sectionTimeSpentBus.post(SectionTimeSpent(section.remoteId, timeSpent))

        val ue = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.feedItem, null)
        ue.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        ue.submit()
    }

    private fun openArticle(item: ItemWrapper<FeedItem>, section: Section, activity: FlipboardActivity,
                            shouldUseCurrent: Boolean,
                            view: View?,
                            navFrom: String,
                            context: Context, uri: Uri) {
        // Opens the item in the app with the same item, section, activity, flag, view and navFrom,
        // passing null for the third argument.
        openItemDirectly(item, section, null, activity, shouldUseCurrent, view, navFrom)
    }

    /**
     * Opens article in a custom tab and sets up recording of its view time
     */
    fun openItemInCustomTab(item: ItemWrapper<FeedItem>, section: Section, activity: FlipboardActivity,
                            shouldUseCurrent: Boolean,
                            view: View?,
                            navFrom: String,
                            filter: UsageEvent.Filter?) {
        val maxIcon = drawableToBitmap(activity, Drawables.customTabActionIcon)

        // The builder is tied to the activity's customTabsSession.
        val builder = CustomTabsIntent.Builder(activity.customTabsSession)
                .setToolbarColor(UiUtils.getColorCompat(activity, Colors.customTabToolbar))

        // Custom enter and exit animations are set only when animations are enabled; otherwise the
        // browser's defaults apply.
        if (FlipboardManager.instance.areAnimationsEnabled()) {
            builder.setStartAnimations(activity, Anims.openEnter, Anims.openExit)
            builder.setExitAnimations(activity, Anims.closeEnter, Anims.closeExit)
        }

        // share intent
        val customTabsIntent = builder.setActionButton(
                maxIcon,
                activity.getString(Strings.intentShareAction),
                buildIntentSharePendingIntent(activity, item, section, "detail"))
                .addMenuItem(
                        activity.getString(Strings.share),
                        buildShareIntent(activity, item.url))
                .addMenuItem(
                        activity.getString(Strings.comments),
                        buildCommentsPendingIntent(activity, section, item.feedItem, navFrom, filter))
                .setCloseButtonIcon(drawableToBitmap(activity, Drawables.customTabCloseIcon))
                .setSecondaryToolbarColor(UiUtils.getColorCompat(activity, Colors.customTabSecondary))
                .build()

        val ue = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.feedItem, null)
        // target_id holds the topic tag, or null when the item has no topic section link. The
        // filter is added only when one is given.
        val topicTag = item.feedItem.getTopicSectionLink()?.topicTag
        ue.set(UsageEvent.CommonEventData.target_id, topicTag)
        ue.set(UsageEvent.CommonEventData.nav_from, navFrom)
        filter?.also {
            ue.set(UsageEvent.CommonEventData.filter, it)
        }
        ue.submit(true)

        // The start time is taken after the intent is built and the event is logged, so setup time
        // is not counted. The closure captures it, and assigning it replaces any earlier return
        // action on the activity.
        val openTime = SystemClock.elapsedRealtime()
        activity.customTabReturnAction = { recordViewTime(openTime, section, item) }

        val title = ItemText.getTitle(item)
        val link = item.preferredUrl
        // The tab opens preferredUrl when it is non-null and url otherwise, while the Share item
        // always carries url.
        val uri = Uri.parse(link ?: item.url)

        // If CustomTabHelper calls the trailing lambda, the item opens through openArticle with
        // this call's arguments.
        CustomTabHelper.openCustomTab(
                activity, customTabsIntent, uri,
                title
        ) { context, uri ->
            openArticle(item, section, activity, shouldUseCurrent, view, navFrom, context, uri)
        }
    }

    /**
     * Returns false when the preference has never been set.
     */
    fun useCustomTabs(): Boolean = FlipboardManager.instance.sharedPreferences.getBoolean("pref_key_use_chrome_custom_tabs", false)
}
