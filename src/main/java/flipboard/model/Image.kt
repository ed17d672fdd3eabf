package flipboard.model

/**
 * An image in the sizes the server offers; width and height are the original size in pixels (0 when unknown).
 */
class Image(
    var smallURL: String? = null,
    var mediumURL: String? = null,
    var largeURL: String? = null,
    var source: String? = null,
    var width: Int = 0,
    var height: Int = 0,
) {
    /** The largest size present. */
    val bestUrl: String?
        get() = largeURL ?: mediumURL ?: smallURL ?: source

    fun hasValidUrl(): Boolean = !bestUrl.isNullOrEmpty()
}
