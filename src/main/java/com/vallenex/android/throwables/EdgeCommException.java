package com.vallenex.android.throwables;

/**
 * A request to the content server failed: the HTTP response code, and the server's error code,
 * message and additional info (a new device id, an update URL, ...) when the reply named them.
 */
public class EdgeCommException extends Exception {

    private final int responseCode;
    private final String errorCode;
    private final String additionalInfo;

    public EdgeCommException(int responseCode) {
        this(responseCode, null, "Response code " + responseCode, null);
    }

    public EdgeCommException(int responseCode, String errorCode, String message, String additionalInfo) {
        super(message);
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.additionalInfo = additionalInfo;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * The session token was refused (HTTP 401): a new login is needed.
     */
    public static class TokenExpired extends EdgeCommException {
        public TokenExpired(String errorCode, String message) {
            super(401, errorCode, message, null);
        }
    }
}
