package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The operator's configuration of the logged-in account: the navigation items in drawer order,
 * the pages of stripes they and the stripes' buttons open, and the content trees search covers.
 * Loaded once per login, before the managers are handed out.
 */
public class ConfigurationsManager {

    private final List<NavItem> navigation;
    private final Map<String, NavigationPage> pages;
    private final List<ItvRootObject> roots;

    private ConfigurationsManager(List<NavItem> navigation, Map<String, NavigationPage> pages, List<ItvRootObject> roots) {
        this.navigation = navigation;
        this.pages = pages;
        this.roots = roots;
    }

    /**
     * Fetches the configuration (blocking): "pages", "navItems" (each opening the page its
     * "pageId" names) and "roots".
     */
    public static ConfigurationsManager load(ItvEdgeManager edge, ItvSession session) throws EdgeCommException, IOException {
        JSONObject json = edge.getConfiguration();
        Map<String, NavigationPage> pages = new HashMap<>();
        JSONArray pageArray = json.optJSONArray("pages");
        for (int i = 0; pageArray != null && i < pageArray.length(); i++) {
            NavigationPage page = new NavigationPage(pageArray.optJSONObject(i), session);
            pages.put(page.id, page);
        }
        List<NavItem> navigation = new ArrayList<>();
        JSONArray items = json.optJSONArray("navItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            navigation.add(new NavItem(item, pages.get(item.optString("pageId"))));
        }
        List<ItvRootObject> roots = new ArrayList<>();
        JSONArray rootArray = json.optJSONArray("roots");
        for (int i = 0; rootArray != null && i < rootArray.length(); i++) {
            roots.add(new ItvRootObject(edge, new ItvJSONParser<>(ItvParentObject.class), rootArray.optJSONObject(i)));
        }
        return new ConfigurationsManager(Collections.unmodifiableList(navigation), pages, Collections.unmodifiableList(roots));
    }

    /**
     * The navigation items in drawer order.
     */
    public List<NavItem> getNavigation() {
        return navigation;
    }

    /**
     * The page with the id, or null.
     */
    public NavigationPage getPage(String id) {
        return pages.get(id);
    }

    /**
     * The item that opens the downloads, or null when the navigation has none.
     */
    public NavItem getDownloadsItem() {
        for (NavItem item : navigation) {
            if (item.contentType == Stripe.ContentType.DOWNLOADS) {
                return item;
            }
        }
        return null;
    }

    /**
     * The content trees, in the configuration's order.
     */
    public List<ItvRootObject> getRoots() {
        return roots;
    }
}
