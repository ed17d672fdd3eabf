package app.commentary

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import json.JsonSerializer

/**
 * The item the commentary sheet is about, carried as a [Parcelable]: the item itself (as its JSON),
 * the details of the flip that brought it, if any, and whether the user may comment on it.
 */
class CommentItem(
    val item: FeedItem,
    val flipDetails: FlipAttribution?,
    val canComment: Boolean,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(JsonSerializer.toJson(item))
        dest.writeParcelable(flipDetails, flags)
        dest.writeInt(if (canComment) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommentItem> = object : Parcelable.Creator<CommentItem> {
            override fun createFromParcel(parcel: Parcel): CommentItem = CommentItem(
                item = JsonSerializer.fromJson(parcel.readString(), FeedItem::class.java) ?: FeedItem(),
                flipDetails = parcel.readParcelable(FlipAttribution::class.java.classLoader),
                canComment = parcel.readInt() != 0,
            )

            override fun newArray(size: Int): Array<CommentItem?> = arrayOfNulls(size)
        }

        /**
         * The sheet's item for [item]. Only items with a social activity id take comments; the flip
         * details come from the item that flipped this one into a magazine.
         */
        fun forItem(item: FeedItem): CommentItem {
            val flipDetails = item.flipAttributionItem?.let { flip ->
                FlipAttribution(
                    captionText = flip.text,
                    sectionLinks = flip.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                    authorDisplayName = flip.authorDisplayName,
                    authorAvatarUrl = flip.authorImage?.smallURL,
                    targetMagazineTitle = flip.sectionLinks?.firstOrNull { it.feedType == "magazine" }?.title,
                    dateCreated = flip.dateCreated,
                    contextItemIsStatus = item.isStatus,
                    isContextItem = flip.socialActivityId != null && flip.socialActivityId == item.socialActivityId,
                )
            }
            return CommentItem(item, flipDetails, item.socialActivityId != null)
        }
    }
}
