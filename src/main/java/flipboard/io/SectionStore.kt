package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable

/** The user's sections (the TOC), kept in the user state on the server. */
object SectionStore {
    @JvmStatic
    fun removeSection(section: Section): Observable<Section> = Observable.fromCallable {
        FlipboardManager.instance.user.unfollowSection(section, true, "section_store", null, null)
        section
    }
}

object SectionFollower {
    @JvmStatic
    fun follow(section: Section, navFrom: String): Observable<Section> = Observable.fromCallable {
        FlipboardManager.instance.user.followSection(section, true, navFrom, null, null)
        section
    }
}

/** Partner sections come as the partner made them: they can't be personalized. */
object SectionRestrictions {
    @JvmStatic
    fun isRestricted(section: Section) = section.partnerId != null
}
