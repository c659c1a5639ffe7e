package com.google.android.gms.internal;

/**
 * Stand-in for the ad service's internal marker annotation, so that ll builds as it is.
 */
@interface zzzn {
}
