package com.vallenex.android.throwables;

/**
 * The recording server refused to schedule a recording: the account's recording space would be
 * exceeded. The additional info holds the minutes used and the quota, as "used/total".
 */
public class InsufficientQuotaException extends EdgeCommException {

    /**
     * The error code the server names this refusal with.
     */
    public static final String ERROR_CODE = "INSUFFICIENT_QUOTA";

    public InsufficientQuotaException(int responseCode, String message, String additionalInfo) {
        super(responseCode, ERROR_CODE, message, additionalInfo);
    }
}
