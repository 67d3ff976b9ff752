package com.vallenex.android;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * Base of the content objects built from the content server's JSON. Two objects of one class are
 * equal when their unique ids are equal and not null.
 */
public abstract class ItvObject {

    protected ItvObject() {
    }

    /**
     * The subclass builds its units from json; parser and json may be null for copies.
     */
    protected ItvObject(final ItvJSONParser<?> parser, final JSONObject json) {
    }

    protected abstract String getUniqueId();

    public void logInfo(final String logTag, final String indent) {
        ItvLog.v(logTag, indent + " " + getClass().getSimpleName() + " getUniqueId(): " + getUniqueId());
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        String id = getUniqueId();
        return id != null && id.equals(((ItvObject) other).getUniqueId());
    }

    @Override
    public int hashCode() {
        String id = getUniqueId();
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
