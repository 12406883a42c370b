package com.dorvetia.dorvetia2.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A vehicle make in the make list. Passed on as the "MAKE" extra through the model and year
 * screens to the color screen.
 */
class VehicleMake(val make: String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(make)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VehicleMake> {
        override fun createFromParcel(parcel: Parcel): VehicleMake = VehicleMake(parcel)

        override fun newArray(size: Int): Array<VehicleMake?> = arrayOfNulls(size)
    }
}
