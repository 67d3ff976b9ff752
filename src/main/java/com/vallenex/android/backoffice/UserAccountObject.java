/*
 * Holds one profile of a customer, read from a server JSON object or a parcel and written back out
 * by toJSON or writeToParcel. The JSON and parcel paths carry the same eight fields, the parcel
 * ones in a fixed order. Identity rests on the account id alone, so equals and hashCode ignore the
 * changeable name, avatar and flags. parseFromJSONArray turns a server list into these objects and
 * drops entries that have no id.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile (sub-account) of a customer, as the server lists them: the primary account's PIN is
 * the master PIN; loginRequired asks for the account's PIN before it is used.
 */
public class UserAccountObject implements Parcelable {

    private final String accountId;
    private String name;
    private String urlUserAvatar;
    private final boolean primary;
    private final String pin;
    private boolean requiresPin;
    private boolean loginRequired;
    private final String password;

    /**
     * optString gives "" for a missing key, so accountId, name, pin and password built here are
     * not null.
     */
    protected UserAccountObject(JSONObject json) {
        accountId = json.optString("accountId");
        name = json.optString("name");
        // Unlike the other strings, a missing avatar stays null rather than "". toJSON's putOpt
        // then leaves the key out, so a JSON round trip keeps it absent.
        urlUserAvatar = json.optString("avatar", null);
        primary = json.optBoolean("primary");
        pin = json.optString("pin");
        requiresPin = json.optBoolean("requiresPin");
        loginRequired = json.optBoolean("loginRequired");
        password = json.optString("password");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans sent as ints
     * where any non-zero value is true. Changing one order without the other misaligns every later
     * field.
     */
    protected UserAccountObject(Parcel in) {
        accountId = in.readString();
        name = in.readString();
        urlUserAvatar = in.readString();
        primary = in.readInt() != 0;
        pin = in.readString();
        requiresPin = in.readInt() != 0;
        loginRequired = in.readInt() != 0;
        password = in.readString();
    }

    /**
     * The accounts of {@code array}, entries without an account id skipped; with
     * {@code primaryFirst} the primary account is moved to the front.
     */
    public static List<UserAccountObject> parseFromJSONArray(JSONArray array, boolean primaryFirst) throws JSONException {
        List<UserAccountObject> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            UserAccountObject account = new UserAccountObject(array.getJSONObject(i));
            // An entry without an accountId parses to "" and is skipped here.
            if (account.accountId.isEmpty()) {
                continue;
            }
            // Inserting at index 0 puts a primary account in front, so when several entries are
            // primary the last one read ends up first. For example, [A, P1, B, P2] becomes [P1,
            // A], then [P1, A, B], then [P2, P1, A, B].
            if (primaryFirst && account.primary) {
                accounts.add(0, account);
            } else {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The fields as the server and the stored login preferences name them.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", accountId)
                    .put("name", name)
                    .putOpt("avatar", urlUserAvatar)
                    .put("primary", primary)
                    .put("pin", pin)
                    .put("requiresPin", requiresPin)
                    .put("loginRequired", loginRequired)
                    .put("password", password);
        } catch (JSONException e) {
            // put fails only for a null key or a non-finite number, and every key here is a
            // literal while every value is a string or boolean.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlUserAvatar() {
        return urlUserAvatar;
    }

    public void setUrlUserAvatar(String urlUserAvatar) {
        this.urlUserAvatar = urlUserAvatar;
    }

    public boolean isPrimaryAcc() {
        return primary;
    }

    public String getPIN() {
        return pin;
    }

    public void setRequiresPin(boolean requiresPin) {
        this.requiresPin = requiresPin;
    }

    boolean requiresPin() {
        return requiresPin;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The same account: equal account ids.
     */
    @Override
    public boolean equals(Object o) {
        // Two objects with the same accountId are equal even if their name or flags differ.
        // UsersDataManager.addAccount relies on this through contains() to avoid adding the same
        // account twice.
        return o instanceof UserAccountObject && accountId.equals(((UserAccountObject) o).accountId);
    }

    @Override
    public int hashCode() {
        return accountId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(name);
        dest.writeString(urlUserAvatar);
        dest.writeInt(primary ? 1 : 0);
        dest.writeString(pin);
        dest.writeInt(requiresPin ? 1 : 0);
        dest.writeInt(loginRequired ? 1 : 0);
        dest.writeString(password);
    }

    public static final Creator<UserAccountObject> CREATOR = new Creator<UserAccountObject>() {
        @Override
        public UserAccountObject createFromParcel(Parcel in) {
            return new UserAccountObject(in);
        }

        @Override
        public UserAccountObject[] newArray(int size) {
            return new UserAccountObject[size];
        }
    };
}
