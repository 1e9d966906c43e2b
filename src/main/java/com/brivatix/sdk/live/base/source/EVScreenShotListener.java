package com.brivatix.sdk.live.base.source;

import android.graphics.Bitmap;

/**
 * The callback interface of taking a screenshot function.
 */
public interface EVScreenShotListener {
    /**
     * Should act on the result get from the take a screenshot function. 
     * @param shot the captured screenshot
     */
    void onScreenShotResult(Bitmap shot);

    //define a Runnable class to deliver the screenshot result to the listener
    class EVScreenShotListenerRunable implements Runnable {
        EVScreenShotListener evScreenShotListener;
        Bitmap resultBitmap;

        public EVScreenShotListenerRunable(EVScreenShotListener evScreenShotCallback, Bitmap shot) {
            evScreenShotListener = evScreenShotCallback;
            resultBitmap = shot;
        }

        @Override
        public void run() {
            if (evScreenShotListener != null) {
                evScreenShotListener.onScreenShotResult(resultBitmap);
            }
        }
    }


}
