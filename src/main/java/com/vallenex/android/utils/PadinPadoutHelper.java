package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * Recordings start before their program (pad-in) and end after it (pad-out); progress through a
 * recording is shown as progress through its program.
 */
public final class PadinPadoutHelper {

    private PadinPadoutHelper() {
    }

    /**
     * The position in the program of {@code progress} seconds into the item, within [0, max]:
     * progress (no further than {@code length}, the seconds there are) less the pad-in of the
     * item's default resource. An item without pad-in gives progress unchanged.
     */
    public static int getPositionForProgress(CommonInfo item, int length, int max, int progress) {
        PlayableResource resource = item instanceof Playable ? ((Playable) item).getDefaultPlayableResource() : null;
        if (resource == null || resource.getPadin() <= 0) {
            return progress;
        }
        int position = Math.min(progress, length) - resource.getPadin();
        return Math.max(0, Math.min(position, max));
    }
}
