/*
 * Runs streamer commands on the IntentService worker thread: each Intent carries an action code
 * and a stream_index, the streamer is looked up in the factory singleton, and the matching method
 * is called. Unregistered indices and unknown action codes do nothing beyond the log line.
 */
package com.brivatix.sdk.live.base.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.brivatix.sdk.core.util.Logger;

public class StreamerService extends IntentService {
    private static final String TAG = "StreamerService";

    public StreamerService() {
        super("StreamerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 for a missing key, so an absent action means stop and an absent
        // index means streamer 0.
        int action = extras.getInt("action");
        int streamerIndex = extras.getInt("stream_index");
        RtmpStreamer streamer = (RtmpStreamer) RtmpStreamerFactory.getInstance().getStreamer(streamerIndex);
        if (streamer == null) {
            return;
        }
        // 0: stop, 1: start, 2: update bit rate, 7: take picture
        switch (action) {
            case 0:
                streamer.stopAsync();
                break;
            case 1:
                streamer.start();
                break;
            case 2:
                streamer.changeVideoBitRate();
                break;
            case 7:
                streamer.doTakePicture();
                break;

            default:
                break;
        }
        Logger.d(TAG, "onHandleIntent with action: " + action);
    }
}
