package com.vallenex.android.itvfusion.devices.shared.login;

/**
 * The login screen as started on tablets (Initializer, SharedMain). SharedLogin already follows
 * the tablet settings (R.bool.tablet, auto_login_tablet, the tablet login preferences), so this
 * activity is SharedLogin under the tablet name.
 */
public class TabletLogin extends SharedLogin {
}
