/*
 * A stand-in for Google Cast's com.google.android.gms.cast.framework.SessionManager, which is not
 * served here: starts a session when a Cast route is selected, ends it when the route is
 * unselected or on request, and tells the listeners on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(Context context) {
        this.context = context;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Ignores sessionClass and adds no thread check: every listener is cast to a CastSession
     * listener, whereas the Cast library's SessionManager requires the main thread and reports to
     * a listener only sessions of the given class.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        SessionManagerListener<CastSession> castListener = (SessionManagerListener<CastSession>) listener;
        if (!listeners.contains(castListener)) {
            listeners.add(castListener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * Ends the current session; with {@code stopCasting} the receiver stops playing too. The
     * Cast route is unselected.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        if (stopCasting && session.getRemoteMediaClient() != null) {
            session.getRemoteMediaClient().stop();
        }
        end(session);
        MediaRouter router = MediaRouter.getInstance(context);
        if (!router.getSelectedRoute().isDefault()) {
            router.getDefaultRoute().select();
        }
    }

    /** A Cast route of {@code device} was selected. */
    void startSession(CastDevice device) {
        if (currentSession != null) {
            if (currentSession.getCastDevice() == device) {
                return;
            }
            end(currentSession);
        }
        final CastSession session = new CastSession(UUID.randomUUID().toString(), device);
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session) {
                    return;
                }
                session.setState(Session.CONNECTED);
                for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                    listener.onSessionStarted(session, session.getSessionId());
                }
            }
        });
    }

    /** The Cast route was unselected. */
    void onRouteUnselected() {
        if (currentSession != null) {
            end(currentSession);
        }
    }

    private void end(CastSession session) {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        session.setState(Session.ENDED);
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
