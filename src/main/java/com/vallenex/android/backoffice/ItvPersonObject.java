/*
 * Holds one credited person's name and role so the pair can travel between Android components as a
 * Parcelable. writeToParcel writes name and then role, and CREATOR reads them back in that same
 * order.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person in a program's credits.
 */
public class ItvPersonObject implements Parcelable {

    public static final String ROLE_ACTOR = "actor";
    public static final String ROLE_DIRECTOR = "director";

    public static final Creator<ItvPersonObject> CREATOR = new Creator<ItvPersonObject>() {
        @Override
        public ItvPersonObject createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes name and
            // the second becomes role. This matches the write order, and swapping the writes would
            // swap the two fields.
            return new ItvPersonObject(in.readString(), in.readString());
        }

        @Override
        public ItvPersonObject[] newArray(int size) {
            return new ItvPersonObject[size];
        }
    };

    public final String name;
    public final String role;

    public ItvPersonObject(final String name, final String role) {
        this.name = name;
        this.role = role;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(role);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
