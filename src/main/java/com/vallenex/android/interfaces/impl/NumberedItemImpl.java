/*
 * Holds one item number, read from the JSON or from a Parcel, and formats it with a prefix and
 * optional zero padding.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.Locale;

import org.json.JSONObject;

public class NumberedItemImpl implements NumberedItemUnit {

    public static final Creator<NumberedItemImpl> CREATOR = new Creator<NumberedItemImpl>() {
        @Override
        public NumberedItemImpl createFromParcel(Parcel in) {
            return new NumberedItemImpl(in);
        }

        @Override
        public NumberedItemImpl[] newArray(int size) {
            return new NumberedItemImpl[size];
        }
    };

    private final int mNumber;

    /**
     * An item without "NumberedItemUnit.number" has number -1.
     */
    public NumberedItemImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The -1 default also survives parcelling, because the int is written and read unchanged.
        mNumber = mapper.getInt(parser, json, "NumberedItemUnit.number", -1);
    }

    protected NumberedItemImpl(final Parcel in) {
        mNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String getNumberAsString(String prefix, int digits, boolean asZeroPadded) {
        // Builds a format string such as "%03d" from digits. Number 7 with prefix "CH" and 3
        // digits gives "CH007"; without padding it gives "CH7". Locale.ROOT keeps the digits ASCII
        // whatever the device locale. The -1 of a missing number becomes "-01" with 3 digits,
        // because the sign counts toward the width.
        String number = asZeroPadded
                ? String.format(Locale.ROOT, "%0" + digits + "d", mNumber) : String.valueOf(mNumber);
        return prefix + number;
    }
}
