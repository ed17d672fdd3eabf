package com.flipboard.data.models

/**
 * An image known to have an address.
 */
data class ValidImage(val url: String)
