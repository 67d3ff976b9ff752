package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

import java.util.List;

/**
 * An entry of the navigation drawer: "id", "title", "svgId" (its icon, the icon font's character
 * as hex), "contentType" (a {@link Stripe.ContentType}; UNKNOWN opens a page of stripes), "home",
 * "gop" (the page is one grid of posters), "appId" (CUSTOM_APP) and "pageId".
 */
public class NavItem {

    private static final String TAG = "NavItem";

    public final String id;
    public final char svgId;
    public final Stripe.ContentType contentType;
    public final boolean isHome;
    public final String appId;
    private final String title;
    private final boolean gop;
    private final NavigationPage page;

    /**
     * page is the page named by the item's "pageId", or null.
     */
    public NavItem(JSONObject json, NavigationPage page) {
        id = json.optString("id");
        title = json.optString("title");
        svgId = parseSvgId(json.optString("svgId"));
        contentType = Stripe.ContentType.parse(json.optString("contentType"));
        isHome = json.optBoolean("home");
        gop = json.optBoolean("gop");
        appId = json.optString("appId", null);
        this.page = page;
    }

    /**
     * The icon font's character written as hex ("e90a"); 0 for none or a malformed one.
     */
    static char parseSvgId(String hex) {
        if (hex == null || hex.isEmpty()) {
            return 0;
        }
        try {
            return (char) Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            ItvLog.w(TAG, "icon " + hex + " is not hex");
            return 0;
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Whether the item opens a grid of posters: its page's first stripe, filterable.
     */
    public boolean isGOP() {
        return gop;
    }

    /**
     * The page the item opens, or null when it opens no page.
     */
    public NavigationPage getPage() {
        return page;
    }

    /**
     * The first item with the content type, the home flag and the grid flag given, or null.
     */
    public static NavItem getByContentType(List<NavItem> items, boolean isHome, boolean isGOP, Stripe.ContentType contentType) {
        for (NavItem item : items) {
            if (item.contentType == contentType && item.isHome == isHome && item.isGOP() == isGOP) {
                return item;
            }
        }
        return null;
    }
}
