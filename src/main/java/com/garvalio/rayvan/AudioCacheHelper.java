package com.garvalio.rayvan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the helper Services that AudioCacheService starts: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Each handles its intents in turn on a worker thread and
 * reports as local broadcasts that carry the extras of the intent they answer.
 */
abstract class AudioCacheHelper extends IntentService {

    /**
     * Set when the Service is destroyed, which happens before its work is done only when it is
     * stopped; work still running then ends as CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheHelper(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of the given action carrying the extras of request.
     */
    static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A Service started with startForegroundService must go to the foreground. The notification
     * uses the "audio_cache" channel that AudioCacheService creates.
     */
    void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
    }
}
