/*
 * Runs as a foreground service while images convert. Its notification shows the BatchConverter
 * status and progress. A timer task fires every 500 ms and posts a rebuild of the notification to
 * the main thread. The running flag stops those rebuilds once onDestroy has begun.
 */
package com.xyz.iconv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ConverterService extends Service {

    /**
     * Timer runs its task on its own thread. The task only posts to the main-thread handler, so
     * the notification is built on the main thread.
     */
    private Timer timer = new Timer();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set true at the end of onCreate and false first thing in onDestroy. It guards runnables
     * already posted when the timer is cancelled.
     */
    private boolean running = false;

    /**
     * Reads status and progress at call time, with progress on a 0 to 100 scale. Tapping the
     * notification opens MainActivity.
     */
    private Notification buildNotification() {
        Log.i("ConverterService", "notification");
        return new NotificationCompat.Builder(this)
                .setContentTitle("Converting Images")
                .setContentText(BatchConverter.getInstance().status)
                .setSmallIcon(R.drawable.ic_stat_conv_1)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .setTicker("Converting Images")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(100, BatchConverter.getInstance().progress, false)
                .build()
                ;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started. Any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the same id 5 as the timed updates, so each update replaces the foreground
        // notification instead of adding another.
        startForeground(5, buildNotification());

        // Refreshes the progress notification twice a second on the main thread
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!running) return;
                        NotificationManagerCompat.from(ConverterService.this).notify(5, buildNotification());
                    }
                });
            }
        }, 500, 500);

        running = true;
    }

    @Override
    public void onDestroy() {

        running = false;
        // cancel stops further timer runs, but runnables already posted to the handler still run.
        // That is why they check running.
        timer.cancel();
        timer.purge();

        stopForeground(true);

        // cancelAll removes every notification from this app, not only id 5.
        NotificationManagerCompat.from(this).cancelAll();

        super.onDestroy();
    }
}
