package flipboard.activities

import flipboard.flip.FlipView
import flipboard.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SectionActivityTest : AppTest() {
    @Test
    fun launcherShowsItsSectionInPages() {
        val activity = Robolectric.buildActivity(SectionActivity::class.java).setup().get()
        val pager = activity.findViewById<FlipView>(flipboard.app.R.id.section_page_pager)
        waitFor("the section's pages") { (pager.adapter?.count ?: 0) > 2 }
        val shown = texts(pager)
        assertTrue(shown.toString(), "Chips that learn while they sleep" in shown)
        assertTrue(shown.toString(), "Technology" in shown)
        assertEquals(0, pager.currentPageIndex)
    }
}
