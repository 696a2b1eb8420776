/*
 * Wraps a Location so it can pass through a Parcel. writeToParcel writes it with writeValue, and
 * CREATOR reads it back with readValue using Location's class loader, so a null location comes
 * back as null.
 */
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable {

    public Location location;

    public LocationParcelable() {
    }

    public LocationParcelable(Location location) {
        this.location = location;
    }

    public static final Parcelable.Creator<LocationParcelable> CREATOR = new Parcelable.Creator<LocationParcelable>() {
        @Override
        public LocationParcelable createFromParcel(Parcel source) {
            LocationParcelable send = new LocationParcelable();

            // Reads the single value that writeToParcel wrote. Both sides must keep the same order
            // if fields are added.
            send.location = (Location) source.readValue(Location.class.getClassLoader());

            return send;
        }

        @Override
        public LocationParcelable [] newArray(int size) {
            return new LocationParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(location);
    }
}
