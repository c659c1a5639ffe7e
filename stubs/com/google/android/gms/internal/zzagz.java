package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service's internal holder of the main-thread handler that ll posts to.
 */
final class zzagz {
    static final Handler a = new Handler(Looper.getMainLooper());
}
