package com.vallenex.android.constants;

/**
 * Where a content object comes from. getType() is the text sent to other devices, and parse()
 * reads it back.
 */
public enum ExternalSourceType {
    BACKOFFICE("backoffice"),
    LOCAL_RECORDING("local_recording"),
    NETWORK_RECORDING("network_recording"),
    TRANSCODED_CONTENT("transcoded_content");

    private final String type;

    ExternalSourceType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the type text or the constant name, ignoring case. Null or anything else is
     * BACKOFFICE.
     */
    public static ExternalSourceType parse(final String value) {
        for (ExternalSourceType source : values()) {
            if (source.type.equalsIgnoreCase(value) || source.name().equalsIgnoreCase(value)) {
                return source;
            }
        }
        return BACKOFFICE;
    }
}
