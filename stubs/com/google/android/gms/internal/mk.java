package com.google.android.gms.internal;

/**
 * Stand-in for an ad service's internal payload type that ll names, so that ll builds as it is.
 */
class mk {
}
