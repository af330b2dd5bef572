package com.elsavia.tagent;

/**
 * No cipher is named for the body, so the gzip is sent as it is and no enc parameter goes out.
 */
public final class ReportEnvironment {
    public byte[] encode(byte[] data) {
        return data;
    }

    public String getEnc() {
        return "";
    }
}
