package com.vallenex.android.login;

/**
 * What the web sign-in page hands back: the content server to log in to, and the token and
 * provider id that stand for the username and password there.
 */
public class CognitoCredentials {

    private final String mnEdgeEndPoint;
    private final String mnToken;
    private final String mnProviderId;

    public CognitoCredentials(String mnEdgeEndPoint, String mnToken, String mnProviderId) {
        this.mnEdgeEndPoint = mnEdgeEndPoint;
        this.mnToken = mnToken;
        this.mnProviderId = mnProviderId;
    }

    public String getMnEdgeEndPoint() {
        return mnEdgeEndPoint;
    }

    public String getMnToken() {
        return mnToken;
    }

    public String getMnProviderId() {
        return mnProviderId;
    }
}
