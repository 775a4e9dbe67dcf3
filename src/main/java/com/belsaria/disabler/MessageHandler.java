package com.belsaria.disabler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the license results that LicenseReceiver sends, on the main thread.
 */
public class MessageHandler extends Handler {
    private final MainActivity activity;

    public MessageHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MyConstants.RESULT_ELM_ACTIVATED) {
            activity.displayListView();
        }
    }
}
