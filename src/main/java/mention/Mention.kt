package mention

import com.flipboard.data.models.ValidSectionLink

/** A person named in a comment with "@" and their display name. */
data class Mention(
    val authorDisplayName: String,
    val userid: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
    val sectionLink: ValidSectionLink? = null,
)
