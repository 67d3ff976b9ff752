package com.vallenex.android.throwables;

import com.vallenex.android.R;

import java.io.IOException;

/**
 * Turns a failure of a content-server request into the message the screens show.
 */
public final class EdgeCommError {

    private EdgeCommError() {
    }

    /**
     * The string id of the message for {@code e}: by the server's error code when it named one,
     * otherwise by the response code. Network failures give the connectivity message.
     */
    public static int getMessageForError(Exception e) {
        if (e instanceof EdgeCommException) {
            EdgeCommException ex = (EdgeCommException) e;
            String code = ex.getErrorCode();
            if (code != null) {
                switch (code) {
                    case "WRONG_CREDENTIALS":
                        return R.string.login_failed;
                    case "UNKNOWN_USER":
                        return R.string.unknown_user;
                    case "UNKNOWN_DEVICE":
                        return R.string.deprovisioned_devices_contact_provider;
                    case "DEVICE_INACTIVE":
                        return R.string.inactive_device_error;
                    case "MAX_DEVICES":
                        return R.string.login_msg_nt_max_devices_reached;
                    case "WRONG_PIN":
                        return R.string.generic_lbl_wrong_pin;
                    case "NAME_TAKEN":
                        return R.string.profiles_msg_title_username_taken;
                    case "TOKEN_EXPIRED":
                        return R.string.session_expired_alert_msg;
                    default:
                        return R.string.edge_comm_error;
                }
            }
            switch (ex.getResponseCode()) {
                case 401:
                    return R.string.session_expired_alert_msg;
                case 404:
                    return R.string.no_supported_services;
                default:
                    return R.string.edge_comm_error;
            }
        }
        if (e instanceof IOException) {
            return R.string.connectivity_problem_message;
        }
        return R.string.edge_comm_error;
    }

    /**
     * What the server added to the error (a new device id, an update URL), or null.
     */
    public static String getAdditionalInfo(Exception e) {
        return e instanceof EdgeCommException ? ((EdgeCommException) e).getAdditionalInfo() : null;
    }

    /**
     * Whether the stored credentials are of no more use after the error with this message.
     */
    public static boolean isErrorRequiringClearCredentials(int messageId) {
        return messageId == R.string.login_failed
                || messageId == R.string.unknown_user
                || messageId == R.string.deprovisioned_devices_contact_provider
                || messageId == R.string.email_login_required
                || messageId == R.string.session_expired_alert_msg;
    }
}
