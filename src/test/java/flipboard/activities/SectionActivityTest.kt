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
        waitFor("the section's first page") { texts(pager).containsAll(listOf("Chips that learn while they sleep", "Technology")) }
        assertTrue((pager.adapter?.count ?: 0) > 3)
        assertEquals(0, pager.currentPageIndex)
    }
}
