package com.vallenex.android.itvfusion.devices.shared.constants;

/**
 * The kinds of screen shown in the main activity's fragment holder. The ordinal is the screen's
 * number in analytics events.
 */
public enum ItvFragmentType {
    RECOMMENDATIONS,
    VOD_STOREFRONT,
    VOD_FILTERS,
    LIVE_TV,
    RECORDINGS,
    SEARCH,
    DOWNLOADS,
    SETTINGS,
    SETTINGS_DOWNLOAD,
    ABOUT,
    NO_SERVICE,
    MX_DETAILS_INFO,
    SMART_HIGHLIGHTS,
    REMOTE_CONTROL
}
