package com.example.planetenweg

import android.os.Parcel
import android.os.Parcelable

/**
 * Stores the data of an object
 *
 * It is also able to be written and stored in a [Parcel]
 *
 * @property type type of the object
 * @property name name of the object in the lowest level (kurz)
 * @property nameNominativ name of the object in nominativ
 * @property nameDativ name of the object in dativ
 * @property imageRes resource id for the image
 * @property longInfo long description text
 * @property marker true if the object needs a marker
 * @property distance distance to the sun
 * @property diameter diameter (diameter for sun and planets, longitud for orbits and distance outside the solar system for skystars)
 * @property orbitperiod orbit period
 * @property extent extent (diameter is round, extent not)
 * @property modeldistance distance to the sun on the model
 * @property modeldiameter model diameter (longitud for orbits and distance for skystars)
 * @property modelextent namely extent for rings or suns system extent
 */
data class  ObjectInfo (
    val type: String,
    var name: String,
    var nameNominativ: String,
    var nameDativ: String,
    val imageRes: String,
    val longInfo: String,
    var marker: Boolean,
    val distance: Double,
    val diameter: Double?,
    val orbitperiod: Double?,
    val extent: Double?,
    var modeldistance: Double?,
    var modeldiameter: Double?,
    var modelextent: Double?
) : Parcelable {

    /**
     * Writes the information into a parcel
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here is the read order in CREATOR. Any field added, removed or moved
        // must change both places in the same way, or every later value is read into the wrong
        // property.
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(nameNominativ)
        parcel.writeString(nameDativ)
        parcel.writeString(imageRes)
        parcel.writeString(longInfo)
        // Parcel has no boolean writer used here, so marker goes as 1 or 0; the reader treats any
        // non-zero value as true.
        parcel.writeInt(if (marker) 1 else 0)
        parcel.writeDouble(distance)
        // Each nullable double is a flag followed by an optional value: 1 then the double, or just
        // 0 for null. Example: diameter 12.5 writes 1, 12.5; a null diameter writes only 0.
        if(diameter != null) {
            parcel.writeInt(1)
            parcel.writeDouble(diameter)
        } else {
            parcel.writeInt(0)
        }
        if(orbitperiod != null) {
            parcel.writeInt(1)
            parcel.writeDouble(orbitperiod)
        } else {
            parcel.writeInt(0)
        }
        if(extent != null) {
            parcel.writeInt(1)
            parcel.writeDouble(extent)
        } else {
            parcel.writeInt(0)
        }
        // The !! is needed because a mutable property is not smart cast after the null check.
        if(modeldistance != null) {
            parcel.writeInt(1)
            parcel.writeDouble(modeldistance!!)
        } else {
            parcel.writeInt(0)
        }
        if(modeldiameter != null) {
            parcel.writeInt(1)
            parcel.writeDouble(modeldiameter!!)
        } else {
            parcel.writeInt(0)
        }
        if(modelextent != null) {
            parcel.writeInt(1)
            parcel.writeDouble(modelextent!!)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Not needed
     */
    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors.
        return 0
    }

    companion object {
        /**
         * Reads the data from a [Parcel] into a [ObjectInfo]
         */
        @JvmField val CREATOR = object : Parcelable.Creator<ObjectInfo> {
            override fun createFromParcel(parcel: Parcel): ObjectInfo {
                return ObjectInfo(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readDouble(),
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    },
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    },
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    },
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    },
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    },
                    if(parcel.readInt() != 0){
                        parcel.readDouble()
                    } else {
                        null
                    }
                )
            }

            override fun newArray(size: Int): Array<ObjectInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
