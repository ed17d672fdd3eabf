package flipboard.gui.section

import com.google.gson.Gson
import flipboard.activities.FlipboardActivity
import androidx.appcompat.app.AlertDialog
import flipboard.gui.section.Group.GroupPageType.AD
import flipboard.gui.section.Group.GroupPageType.LOADING
import flipboard.gui.section.Group.GroupPageType.NO_CONTENT
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class GroupBuilderTest : AppTest() {
    private val gson = Gson()
    private val section = Section("flipboard/topic%2Ftest", null, "Test", emptyList(), null)
    private fun item(id: String, type: String = "post", extra: String = IMAGE) =
        gson.fromJson("""{"id":"$id","type":"$type","title":"Story $id"$extra}""", FeedItem::class.java)
    private fun posts(n: Int, extra: String = IMAGE) = (1..n).map { item("p$it", extra = extra) }
    private fun page(name: String, first: Int = 0) =
        Group(section, FlipboardManager.instance.getSectionPageTemplate(name)!!, posts(3), null, true, first, 1, false)
    private fun build(items: List<FeedItem>, pre: List<Group> = emptyList(), boxes: MutableList<SidebarGroup> = mutableListOf(), s: Section = section) =
        GroupBuilder.buildPageGroup(s, items, pre, boxes, 1, pre.size + 1, true)
    private fun name(items: List<FeedItem>, pre: List<Group> = emptyList(), s: Section = section) = build(items, pre, s = s).first!!.template.name
    private fun box(json: String) = gson.fromJson("""{"showInline":true,"pageboxHints":$json}""", SidebarGroup::class.java)

    @Test
    fun presenterLaysOutPagesAndLoadsMoreNearTheEnd() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        var pages: List<Group> = emptyList()
        fun present(s: Section) = SectionPresenter(s, { pages = it }, false, activity, false, FeedActionsHandler(false, s, null, null, null), "test", false)
            .apply { restoreState(null) }
        // Laid out at once with a loading page; more loads only near the end; empty and done: no-content page.
        val tech = Section("flipboard/topic%2Ftechnology", null, "Tech", posts(12), null).apply { pageKey = "12" }
        val presenter = present(tech)
        assertEquals(LOADING, pages.last().pageType)
        assertEquals(tech.items, pages.dropLast(1).flatMap { it.items })
        assertFalse(tech.isFetching)
        presenter.onPageSettled(pages.size - 3)
        waitFor("the next items") { pages.last().pageType != LOADING }
        assertEquals(listOf("t13", "t14", "t15"), pages.flatMap { it.items }.takeLast(3).map { it.id })

        present(Section("flipboard/topic%2Fscience", null, "Science", emptyList(), null))
        assertEquals(listOf(LOADING), pages.map { it.pageType })
        waitFor("the science items") { pages.flatMap { it.items }.size == 5 && pages.last().pageType != LOADING }
        present(Section("empty", null, "Empty", emptyList(), null).apply { isEOF = true })
        assertEquals(listOf(NO_CONTENT), pages.map { it.pageType })
    }

    @Test
    fun templateChoiceRules() {
        val d = page("default")
        val texts = posts(8, "")
        // The first page takes only templates allowed first; later a stack of three beats the two-up.
        assertEquals(listOf("twoUp", "equalStack"), listOf(name(posts(8)), name(posts(8), listOf(d))))
        // A type shared with a recent page costs points, the closer the more (down to four pages back).
        assertEquals("twoUp", name(posts(8), listOf(page("fallback"))))
        assertEquals(5, build(posts(8), List(4) { d }).first!!.score - build(posts(8), listOf(page("fallback"), d, d, d)).first!!.score)
        // One page of look-ahead: a single page now and a two-up next beat one stack of three.
        assertEquals("default", name(posts(3), listOf(page("fourUpGrid"))))
        // fourUpGrid (at most one page in four) is not used again within three pages.
        val mixed = (0 until 8).map { if (it % 3 == 1) item("i$it", "image") else item("t$it", extra = "") }
        assertEquals(listOf("equalStack", "fourUpGrid"), listOf(name(mixed, listOf(d, d, page("fourUpGrid"), d, d)), name(mixed, listOf(d, page("fourUpGrid"), d, d, d))))
        // Small last areas stack text-only items into a list; the caller gets it and the items it stands for.
        val (grid, placed) = build(texts)
        assertEquals(listOf("fourUpGrid", "list"), listOf(grid!!.template.name, grid.items.last().type))
        assertEquals(texts.take(6) + grid.items.last(), placed)
        // Partner sections open with the restricted first pages; mastodon uses the default only.
        assertEquals("twoUp", name(texts, s = Section("x", null, "X", emptyList(), null).apply { meta.partnerId = "nytimes" }))
        assertEquals("default", name(posts(8), s = Section(TocSection("m", null, "M", "mastodon", null, null))))
    }

    @Test
    fun specialPages() {
        // Numbered sections use the fallback and go on numbering; albums and covers get a page each.
        val numbered = Section("n", null, "N", emptyList(), null).apply { meta.numbered = true }
        val (g, placed) = build(posts(5), listOf(page("twoUp", 5), page("default")), s = numbered)
        assertSame(PageTemplates.fallbackTemplate, g!!.template)
        assertEquals(listOf("p1", "p2", "p3"), placed.map { it.id })
        assertEquals(7, g.firstItemDisplayNumber)
        for (type in listOf("album", "sectionCover")) {
            val (cover, used) = build(listOf(item("c", type)) + posts(3))
            assertSame(PageTemplates.defaultTemplate, cover!!.template)
            assertEquals(listOf("c"), used.map { it.id })
        }
        // A pagebox due from page 1 takes the last area there and leaves the list; an edu one gets a page.
        val later = box("""{"type":"pagebox","pageIndex":1},"items":[{"remoteid":"s","title":"S"}]""")
        val boxes = mutableListOf(later)
        val first = build(posts(8), boxes = boxes).first!!
        assertFalse(first.isPageboxUsed)
        val second = build(posts(8), listOf(first), boxes).first!!
        assertSame(later, second.pagebox)
        assertEquals("pagebox", second.items.last().type)
        assertTrue(boxes.isEmpty())
        val edu = box("""{"type":"pageboxCreateAccount","pageIndex":0}""")
        val eduPage = build(posts(8), boxes = mutableListOf(edu)).first!!
        assertSame(edu, eduPage.pagebox)
        assertEquals(listOf("pagebox"), eduPage.items.map { it.type })
        val holder = AdManager.AdHolder(Ad(), null)
        val ad = GroupBuilder.createAdGroup(Section(TocSection("m", null, "M", "mastodon", null, null)), holder)
        assertEquals(listOf(AD, holder, "image", "mastodon"), listOf(ad.pageType, ad.ad, ad.items.single().type, ad.items.single().service))
    }

    @Test
    fun forcedTemplateFromThePicker() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val picked = ArrayList<String>()
        fun pick(name: String) {
            GroupBuilder.showTemplatePicker(activity) { picked += it }
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
        }
        pick("fourUpGrid")
        val forced = build(posts(8), listOf(page("fourUpGrid")))
        val tooFew = name(posts(3), listOf(page("fourUpGrid")))
        pick("(Not forced)")
        assertEquals(listOf("fourUpGrid", "(Not forced)"), picked)
        assertSame(PageTemplates.fourUpGridTemplate, forced.first!!.template)
        assertEquals(posts(4).map { it.id }, forced.second.map { it.id })
        assertEquals("default", tooFew)
        assertNull(GroupBuilder.forcedTemplateValue)
    }

    @Test
    fun franchisePages() {
        val kids = (1..7).joinToString(",") { """{"id":"k$it","type":"post","title":"Kid $it"$IMAGE}""" }
        val json = """{"id":"f","type":"group","title":"Picks","groupType":"roundup",
            "sectionLinks":[{"type":"detail","remoteid":"flipboard/topic%2Fpicks","title":"All picks"}],"items":[$kids]}"""
        val franchise = gson.fromJson(json, FeedItem::class.java)
        // Hidden children are left out, all get the franchise as parent; pages are numbered and carry its meta.
        FlipboardManager.instance.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.DISINTEREST, franchise.items!![2]))
        val groups = GroupBuilder.buildFranchiseGroups(section, franchise, emptyList(), 1, 1)
        assertEquals(listOf("k1", "k2", "k4", "k5", "k6", "k7"), groups.flatMap { it.items }.map { it.id })
        assertTrue(franchise.items!!.all { it.parentGroup === franchise })
        assertEquals(groups.indices.toList(), groups.map { it.franchiseMeta!!.pageInFranchise })
        assertTrue(groups.all { it.franchiseMeta!!.totalPagesInFranchise == groups.size })
        assertEquals(listOf("Picks", "flipboard/topic%2Fpicks", "All picks"), groups.last().franchiseMeta!!.let { listOf(it.title, it.remoteId, it.footerTitle) })

        // A preferred layout fills the first page; no item is lost.
        val styled = gson.fromJson(json.replace("\"roundup\"", "\"roundup\",\"groupRenderHints\":{\"preferredLayoutStyle\":\"fourUpGrid\"}"), FeedItem::class.java)
        val styledPages = GroupBuilder.buildFranchiseGroups(section, styled, emptyList(), 1, 1)
        assertSame(PageTemplates.fourUpGridTemplate, styledPages[0].template)
        assertEquals(listOf("k1", "k2", "k4", "k5", "k6", "k7"), styledPages.flatMap { it.items }.map { it.id })

        // A list child that refers to no items is placed once, and the pages end.
        val withList = gson.fromJson(json.replace("[$kids]", "[{\"id\":\"l\",\"type\":\"list\",\"title\":\"Quick reads\"},$kids]"), FeedItem::class.java)
        var listPages: List<Group>? = null
        Thread { listPages = GroupBuilder.buildFranchiseGroups(section, withList, emptyList(), 1, 1) }.apply { start(); join(10_000); interrupt() }
        assertEquals(listOf("l", "k1", "k2", "k4", "k5", "k6", "k7"), listPages!!.flatMap { it.items }.map { it.id })
    }

    companion object {
        const val IMAGE = ""","image":{"smallURL":"http://x/i.jpg","width":800,"height":600}"""
    }
}
