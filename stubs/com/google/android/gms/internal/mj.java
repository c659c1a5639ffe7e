package com.google.android.gms.internal;

/**
 * Stand-in for an ad service's internal listener type that ll names, so that ll builds as it is.
 */
interface mj {
    void a(mk payload);
}
