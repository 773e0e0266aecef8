// Stand-in for the traceback agent's Advertising.
package com.dralatec.traceback;

public final class Advertising {
    public enum AdType {
        BANNER, NATIVE, INTERSTITIAL, VIDEO, REWARDED_VIDEO;

        public int getValue() {
            return ordinal();
        }
    }
}
