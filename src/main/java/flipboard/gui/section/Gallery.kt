/*
 * Rewrites a feed item's child list so that image children sharing a gallery key become one
 * "album" item, placed where the first of them appeared, while other children keep their order.
 * getGalleryKey supplies the key. The same pass gives each video child that has no customizer
 * video URL a customizer pointing at its h264 URL.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * Prefers galleryId over galleryTitle and returns null when neither is set.
 */
fun getGalleryKey(item: FeedItem): String? {
    item.customizer?.customizations?.itemRenderHints?.galleryId?.let { return it }
    item.customizer?.customizations?.itemRenderHints?.galleryTitle?.let { return it }
    return null
}

fun groupGalleryItems(item: FeedItem) {
    val values = item.items.orEmpty()

    val newItems = ArrayList<FeedItem>()
    val addedImages = ArrayList<String?>()

    for (feedItem in values) {
        val galleryKey = getGalleryKey(feedItem)
        // Only non-null keys are ever added, so keyless items always pass. Any later item whose
        // key was already grouped is dropped, image or not. For example, keys A, B, A give
        // album(A), then B.
        if (!addedImages.contains(galleryKey)) {
            if (feedItem.isImage && galleryKey != null) {
                val feedItemAlbum = FeedItem("album")
                feedItemAlbum.adHolder = item.adHolder
                val imageItems = values.filter { it.isImage && getGalleryKey(it) == galleryKey }
                feedItemAlbum.items = imageItems
                feedItemAlbum.items?.forEach { album ->
                    album.customizer?.customizations?.itemRenderHints?.run {
                        // Trims each grouped image's layout list to the single entry at
                        // galleryLayoutBoxIndex, so [x, y, z] with index 1 becomes [y]. An
                        // out-of-range index leaves it empty.
                        galleryLayout = galleryLayout?.filterIndexed { index, _ ->
                            index == galleryLayoutBoxIndex
                        }
                    }
                    album.adHolder = item.adHolder
                }
                addedImages.add(galleryKey)
                newItems.add(feedItemAlbum)
            } else {
                newItems.add(feedItem)
            }
        }

        if (feedItem.isVideo && feedItem.customizerVideoUrl == null) {
            if (feedItem.customizer == null) {
                feedItem.customizer = FeedItemCustomizer(feedItem.h264URL, null, null)
            } else {
                feedItem.customizer?.url = feedItem.h264URL
            }
        }

    }
    item.items = newItems
}
