/*
 * Stand-in for the AdMob mediation adapter class: the code only names it as the key of the
 * non-personalised extras bundle it adds to an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
