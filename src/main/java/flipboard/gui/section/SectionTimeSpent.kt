package flipboard.gui.section

/**
 * Data object used to post instances of section time spent reading
 */

class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
