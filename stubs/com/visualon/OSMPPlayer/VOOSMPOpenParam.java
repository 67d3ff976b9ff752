/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

/**
 * What open() takes besides the source: the decoder mask, one video and one audio
 * VO_OSMP_DECODER_TYPE value ORed together.
 */
public class VOOSMPOpenParam {

    private int decoderType;

    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }

    public int getDecoderType() {
        return decoderType;
    }
}
