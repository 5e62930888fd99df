package com.lanvino.common.controller.contacts.local.data

import android.os.Parcel
import android.os.Parcelable

/** One number of a contact: its kind, its sub type (1 home, 2 mobile, 3 work, 5 fax, 6 pager, -999 softphone) and the number. */
class PhoneNumber(val mainType: MainType, val subType: Int, var number: String?) : Parcelable {
    enum class MainType { PHONE_NUMBER }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mainType.name)
        dest.writeInt(subType)
        dest.writeString(number)
    }

    companion object CREATOR : Parcelable.Creator<PhoneNumber> {
        override fun createFromParcel(source: Parcel) = PhoneNumber(MainType.valueOf(source.readString()!!), source.readInt(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<PhoneNumber>(size)
    }
}
