package h6scratch

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import flipboard.activities.SectionActivity
import flipboard.gui.section.*
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.stub.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class H6Scratch {
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString() + if (v.visibility != View.VISIBLE) "(h)" else "")
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(d: Dialog): List<View> {
        val r = d.findViewById<ViewGroup>(flipboard.app.R.id.action_list_rows)
        return (0 until r.childCount).map { r.getChildAt(it) }
    }

    @Test
    fun run() {
        val server = ApiServer.start()
        System.setProperty("flipboard.api.baseUrl", server.baseUrl)
        val controller = Robolectric.buildActivity(SectionActivity::class.java).setup()
        val activity = controller.get()
        repeat(20) { idle() }
        val user = FlipboardManager.instance.user
        val events = mutableListOf<User.FeedItemActionEvent>()
        user.itemActions.events().subscribe { events.add(it) }
        val section = user.findSection(activity.getString(flipboard.app.R.string.default_section_id)) ?: error("no section")
        println("items=${section.items.size} ${section.items.map { it.type + ":" + it.socialActivityId }}")
        val item = section.items.first { it.socialActivityId != null && it.sourceURL != null }

        val bar = ItemActionBar(activity, Robolectric.buildAttributeSet().build())
        (activity.rootView as ViewGroup).addView(bar)
        bar.bind(section, item, bar)
        idle()
        println("bar: " + texts(bar))

        val vm by activity.viewModels<FeedActionsViewModel>()
        val listener = vm.createCoreActionClickListener({ SectionNavArgs(activity, section, "layout") }, { ItemViewHolder.FeedItemViewHolder(item, bar) },
            { ItemDisplayOptions.FeedItemDisplayOptions(item) }, { ItemTarget.FeedItemTarget(item, bar, null) }, { ListEntry.FeedItemEntry(item) }, { FeedItemWrapper(item) })
        val before = item.commentary.likeCount(false)
        listener(CoreActionType.LIKE, false)
        idle(); Thread.sleep(500); idle()
        println("liked=${item.isLiked} count $before -> ${item.commentary.likeCount(false)}")

        vm.showItemMenu(SectionNavArgs(activity, section, "layout"), ItemLayout.FeedItemLayout(item, bar, hidden = true))
        idle()
        val menu = ShadowDialog.getLatestDialog()
        println("menu: " + rows(menu).map { texts(it) })
        rows(menu).first { texts(it).first() == "Report" }.performClick()
        idle()
        val report = ShadowDialog.getLatestDialog()
        println("report: " + texts(report.window!!.decorView))
        rows(report).first { texts(it).first() == "Offensive" }.performClick()
        idle()
        val feedback = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        feedback.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        println("events=" + events.map { it.reason })

        FeedItemMenus.logTapShowLess(activity, item, section, "Because you follow X", "layout")
        idle()
        val less = ShadowDialog.getLatestDialog()
        println("showless: " + texts(less.window!!.decorView))
        less.findViewById<View>(flipboard.app.R.id.action_list_confirm).performClick()
        idle()
        println("events=" + events.map { it.reason })

        listener(CoreActionType.COMMENT, false)
        idle()
        println("fragments=" + activity.supportFragmentManager.fragments.map { it.javaClass.simpleName })

        val valid = item.toValidItem()!!
        ShareIntentHelper.openItemInCustomTab(valid, section, activity, false, null, "layout", null)
        idle()
        println("started=" + shadowOf(activity).nextStartedActivity)
        server.stop()
    }
}
