package com.flipboard.data.models

/**
 * A comment, like or share of an item as the commentary sheet shows it.
 */
data class Commentary(
    val id: String,
    val type: String?,
    val text: String?,
    val authorDisplayName: String?,
    val authorUsername: String?,
    val authorAvatarUrl: String?,
    val userid: String?,
    val service: String?,
    val dateCreated: Long,
    val sectionLinks: List<ValidSectionLink>?,
)
