/*
 * Adds no fields of its own. It is built from server JSON or a parcel through the
 * UserAccountObject constructors, and its CREATOR turns parceled data back into this subclass
 * rather than the base class.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * An account as the server returns it after adding or changing it.
 */
public class UserAccountFullInfo extends UserAccountObject {

    UserAccountFullInfo(JSONObject json) {
        super(json);
    }

    protected UserAccountFullInfo(Parcel in) {
        super(in);
    }

    public static final Creator<UserAccountFullInfo> CREATOR = new Creator<UserAccountFullInfo>() {
        @Override
        public UserAccountFullInfo createFromParcel(Parcel in) {
            return new UserAccountFullInfo(in);
        }

        @Override
        public UserAccountFullInfo[] newArray(int size) {
            return new UserAccountFullInfo[size];
        }
    };
}
