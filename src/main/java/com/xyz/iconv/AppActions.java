/*
 * Both methods build links from the running app's package name: share sends the store's web link
 * as plain text through a chooser, and rate opens a market: link directly.
 */
package com.xyz.iconv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The menu's Share and Rate: both point at the app's page in the store.
 */
public class AppActions {
    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The package name comes from the activity at run time, so the link always names the
        // installed app.
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Share the app"));
    }

    public static void rate(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
