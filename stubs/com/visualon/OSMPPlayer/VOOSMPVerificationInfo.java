/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

/**
 * DRM verification data given to setDRMVerificationInfo. The stand-in has no DRM module: it keeps
 * the data and uses none of it.
 */
public class VOOSMPVerificationInfo {

    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }
}
