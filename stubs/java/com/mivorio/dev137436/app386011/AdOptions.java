package com.mivorio.dev137436.app386011;

import android.content.Context;

/** Stand-in for the ad network's options (none is rebuilt here). */
public final class AdOptions {

    private AdOptions() {
    }

    /** Stand-in check of the ad network: always available, so a banner's own follow-up (its slide) runs. */
    public static final class Checker {

        private Checker() {
        }

        public static boolean isAvailable(Context context) {
            return true;
        }
    }
}
