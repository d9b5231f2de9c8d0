/*
 * Stand-in for Google's consent SDK (not served): the user's ad consent status.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
