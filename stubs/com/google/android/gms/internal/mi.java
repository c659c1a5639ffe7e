package com.google.android.gms.internal;

/**
 * Stand-in for the ad service's internal callback that ll posts: hands the payload to one listener.
 */
final class mi implements Runnable {
    private final mj listener;
    private final mk payload;

    mi(ll owner, mj listener, mk payload) {
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public void run() {
        listener.a(payload);
    }
}
