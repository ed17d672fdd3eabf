/*
 * Carries a section link between components as a Parcelable. writeToParcel and CREATOR must write
 * and read the same eight nullable strings in the same order. The image travels only as its url
 * string and is rebuilt as a ValidImage when it is present. Any field added to the class has to be
 * written and read at the same position in both places.
 */
package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A link to a section that is known to have a remote id, so it can be opened.
 */
data class ValidSectionLink(
    val remoteId: String,
    val feedType: String?,
    val title: String?,
    val service: String?,
    val name: String?,
    val description: String?,
    val imageUrl: ValidImage?,
    val boardId: String? = null,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // remoteId is written first because createFromParcel reads it first and asserts it
        // non-null, which holds because the property is a non-null String.
        dest.writeString(remoteId)
        dest.writeString(feedType)
        dest.writeString(title)
        dest.writeString(service)
        dest.writeString(name)
        dest.writeString(description)
        // A null image writes null and reads back as a null image rather than an empty one.
        dest.writeString(imageUrl?.url)
        dest.writeString(boardId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValidSectionLink> = object : Parcelable.Creator<ValidSectionLink> {
            override fun createFromParcel(parcel: Parcel) = ValidSectionLink(
                remoteId = parcel.readString()!!,
                feedType = parcel.readString(),
                title = parcel.readString(),
                service = parcel.readString(),
                name = parcel.readString(),
                description = parcel.readString(),
                imageUrl = parcel.readString()?.let { ValidImage(it) },
                boardId = parcel.readString(),
            )

            override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
        }
    }
}
