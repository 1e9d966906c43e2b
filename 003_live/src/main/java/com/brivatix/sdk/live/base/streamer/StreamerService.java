package com.brivatix.sdk.live.base.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.brivatix.sdk.core.util.Logger;

/**
 * Used for post Stop/Start tasks in a background thread.
 */
public class StreamerService extends IntentService {

    private static final String TAG = "StreamerService";

    public StreamerService() {
        super("StreamerService");
    }

    /**
     * IntentService handles intents one at a time on a single worker thread. This keeps start,
     * stop and encoder actions in order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 for a missing key, so a missing action means encoder init and a
        // missing index means stream 0.
        int scope = bundle.getInt("action");
        int index = bundle.getInt("stream_index");

        // The streamer registered at this index must be a LiveStreamer, or the cast throws.
        LiveStreamer streamer = (LiveStreamer) StreamerManager.getInstance().getStreamer(index);
        if (streamer == null) {
            return;
        }

        // Only codes 0, 1, 2 and 7 act. Any other code is just logged.
        switch (scope) {
            case 0:
                streamer.initVideoEncoder();
                break;
            case 1:
                streamer.startStreaming();
                break;
            case 2:
                streamer.stopStreamingAsync();
                break;
            case 7:
                streamer.releaseVideoEncoder();
                break;
            default:
                break;
        }

        Logger.d(TAG, "onHandleIntent with scope: " + scope);
    }
}
