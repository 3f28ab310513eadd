// Stand-in for the ads service: hears an ad's events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
