package com.dorvetia.dorvetia2.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A vehicle model of the chosen make. Passed on as the "MODEL" extra through the year screen to
 * the color screen.
 */
class VehicleModel(val model: String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(model)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VehicleModel> {
        override fun createFromParcel(parcel: Parcel): VehicleModel = VehicleModel(parcel)

        override fun newArray(size: Int): Array<VehicleModel?> = arrayOfNulls(size)
    }
}
