package com.vallenex.android.itvfusion;

/**
 * Ids of the data-binding variables of this module's layouts. The layouts declare none, so only
 * "_all" (every variable) exists.
 */
public class BR {
  public static final int _all = 0;
}
