/*
 * Holds a flip's attribution fields and implements Parcelable by hand. writeToParcel writes the
 * fields in a fixed order, and CREATOR.createFromParcel reads them back in exactly that order, so
 * any field change must be made in both places. The nullable list and the nullable Long are each
 * preceded by an int flag, 1 for present and 0 for null. Strings are written directly, and
 * booleans are stored as 1 or 0 ints.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable

import com.flipboard.data.models.ValidSectionLink

/**
 * Attribution details of a flip, carried as a [Parcelable].
 */
data class FlipAttribution(
        val captionText: String?,
        val sectionLinks: List<ValidSectionLink>?,
        val authorDisplayName: String?,
        val authorAvatarUrl: String?,
        val targetMagazineTitle: String?,
        val dateCreated: Long?,
        val contextItemIsStatus: Boolean,
        val isContextItem: Boolean
) : Parcelable {

    /**
     * Returns 0 because no field needs special marshalling such as a file descriptor.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(captionText)
        val links = sectionLinks
        // A null list writes only the flag 0 with no size after it. A list of two links writes 1,
        // then 2, then the two parcelables.
        if (links == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(links.size)
            for (link in links) {
                // writeParcelable also records each link's class, which readParcelable then
                // resolves with this class's class loader.
                dest.writeParcelable(link, flags)
            }
        }
        dest.writeString(authorDisplayName)
        dest.writeString(authorAvatarUrl)
        dest.writeString(targetMagazineTitle)
        // A null date writes only 0, so the reader must check the flag before calling readLong.
        if (dateCreated != null) {
            dest.writeInt(1)
            dest.writeLong(dateCreated)
        } else {
            dest.writeInt(0)
        }
        // The reader turns these back into booleans with != 0.
        dest.writeInt(if (contextItemIsStatus) 1 else 0)
        dest.writeInt(if (isContextItem) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlipAttribution> =
                object : Parcelable.Creator<FlipAttribution> {
                    override fun createFromParcel(parcel: Parcel): FlipAttribution {
                        return FlipAttribution(
                                captionText = parcel.readString(),
                                sectionLinks = if (parcel.readInt() == 0) {
                                    null
                                } else {
                                    val size = parcel.readInt()
                                    // The elements are typed as nullable because readParcelable
                                    // returns a nullable type. The list is then cast to the
                                    // declared element type.
                                    val links = ArrayList<ValidSectionLink?>(size)
                                    var index = 0
                                    while (index != size) {
                                        links.add(parcel.readParcelable(FlipAttribution::class.java.classLoader))
                                        index++
                                    }
                                    @Suppress("UNCHECKED_CAST")
                                    (links as List<ValidSectionLink>)
                                },
                                authorDisplayName = parcel.readString(),
                                authorAvatarUrl = parcel.readString(),
                                targetMagazineTitle = parcel.readString(),
                                dateCreated = if (parcel.readInt() != 0) parcel.readLong() else null,
                                contextItemIsStatus = parcel.readInt() != 0,
                                isContextItem = parcel.readInt() != 0
                        )
                    }

                    // Returns a null-filled array of the requested size, as Parcelable.Creator
                    // requires.
                    override fun newArray(size: Int): Array<FlipAttribution?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
