package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import com.vallenex.android.backoffice.UserAccountFullInfo;

/**
 * EventBus message: a profile was created ("create") or changed ("edit_username",
 * "change_avatar"); the profile chooser updates its list.
 */
public class EventBusRefreshAccounts {

    public final UserAccountFullInfo userAccountFullInfo;
    public final String type;

    public EventBusRefreshAccounts(UserAccountFullInfo userAccountFullInfo, String type) {
        this.userAccountFullInfo = userAccountFullInfo;
        this.type = type;
    }
}
