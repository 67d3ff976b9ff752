package com.vallenex.android.playback;

/**
 * The base of a flavour's player features (devices.PlayerFeatures); the player needs nothing
 * from it beyond the flavour's own statics.
 */
public abstract class PlayerFeaturesBase {
}
