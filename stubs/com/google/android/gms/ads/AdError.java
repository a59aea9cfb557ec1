// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): an ad error.
package com.google.android.gms.ads;

public class AdError {
}
