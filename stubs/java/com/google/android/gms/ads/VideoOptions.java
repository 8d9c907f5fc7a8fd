/*
 * Stand-in for Google AdMob (play-services-ads): Maven Central serves no version with this API
 * (19.0.1 lacks it, newer ones are not there). There is no ad server: every load reports "no fill".
 */
package com.google.android.gms.ads;

/** Video settings of native ads; no video is ever played here. */
public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        /**
         * The flag is dropped, unlike the real builder, which keeps it.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
