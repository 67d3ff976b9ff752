/*
 * Holds a program's people as a list of ItvPersonObject and builds comma-separated name strings
 * for each role when asked. Instances are built from a list, copied from another credits unit, or
 * rebuilt from a Parcel. The parcel form is the typed list itself, so writeToParcel and the Parcel
 * constructor must stay in step.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a program, each with the role "actor" or "director".
 */
public class CreditsImpl implements CreditsUnit {

    public static final Creator<CreditsImpl> CREATOR = new Creator<CreditsImpl>() {
        @Override
        public CreditsImpl createFromParcel(Parcel in) {
            return new CreditsImpl(in);
        }

        @Override
        public CreditsImpl[] newArray(int size) {
            return new CreditsImpl[size];
        }
    };

    private ArrayList<ItvPersonObject> mPersons = new ArrayList<>();

    public CreditsImpl(final List<ItvPersonObject> persons) {
        // Copies the list, so later changes to the caller's list do not reach this instance.
        mPersons = new ArrayList<>(persons);
    }

    /**
     * A null other gives empty credits.
     */
    public CreditsImpl(final CreditsUnit other) {
        // Only a CreditsImpl can be copied, because the persons are read from its private field;
        // any other CreditsUnit implementation also leaves the credits empty.
        if (other instanceof CreditsImpl) {
            mPersons = new ArrayList<>(((CreditsImpl) other).mPersons);
        }
    }

    protected CreditsImpl(final Parcel in) {
        // Reads back the typed list written by writeToParcel, in the same order.
        mPersons = in.createTypedArrayList(ItvPersonObject.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPersons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getCast() {
        return names(ItvPersonObject.ROLE_ACTOR);
    }

    @Override
    public String getDirector() {
        return names(ItvPersonObject.ROLE_DIRECTOR);
    }

    private String names(final String role) {
        // Keeps list order and puts ", " only between matches. With actors A and B and director C,
        // the cast is "A, B" and the director is "C"; a role with no match gives an empty string.
        StringBuilder names = new StringBuilder();
        for (ItvPersonObject person : mPersons) {
            // equals is called on the role argument, so a person whose role is null does not
            // match.
            if (role.equals(person.role)) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(person.name);
            }
        }
        return names.toString();
    }

    @Override
    public String toString() {
        return "CreditsImpl{cast=" + getCast() + ", director=" + getDirector() + "}";
    }
}
