package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import android.app.PendingIntent;

import androidx.core.util.Pair;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.utils.Triple;

import org.json.JSONObject;

/**
 * What the Cast manager asks of the main screen.
 */
public interface CastManagerMessageListener {

    /**
     * The receiver plays another item, {@code uri} of source {@code type}: check it against
     * parental control and tell {@code listener}.
     */
    void onUpdateReceived(String uri, ExternalSourceType type, CastManagerDataListener listener);

    /** The mini controller was tapped while the item is parentally locked. */
    void onRestrictedMiniControllerClicked();

    /** The cast controller screen is to be opened through {@code pendingIntent}. */
    void onCastActivityRestart(PendingIntent pendingIntent);

    /**
     * The receiver's stream session: edge URL, session token and the content source whose
     * stream it holds.
     */
    void onConcurrencyCheckDataUpdate(Triple<String, String, JSONObject> triple);

    /** The receiver's session for bookmarks: edge URL and session token. */
    void onBookmarkDataUpdate(Pair<String, String> bookmarkData);
}
