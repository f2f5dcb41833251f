/*
 * An IntentService named after its own class. Its onHandleIntent body is empty, so delivered
 * Intents do nothing.
 */
package com.velderex.machine.service;

import android.app.IntentService;
import android.content.Intent;

public class VoiceListenerService extends IntentService {

    public VoiceListenerService() {
        super(VoiceListenerService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
