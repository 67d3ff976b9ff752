package com.vallenex.android.interfaces;

/**
 * A program of the EPG, which may have to be bought.
 */
public interface EpgProgram extends TvProgram, Purchasable {
}
