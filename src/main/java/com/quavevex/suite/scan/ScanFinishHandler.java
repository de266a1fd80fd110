/*
 * An IntentService that reads the "scan_type" extra from each queued intent and hands it, with the
 * application context, to a new ScanFinishProcessor off the main thread.
 */
package com.quavevex.suite.scan;

import android.app.IntentService;
import android.content.Intent;

public class ScanFinishHandler extends IntentService {

    private static String serviceName = ScanFinishHandler.class.getSimpleName();

    public ScanFinishHandler() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String scanType = intent.getStringExtra("scan_type");
        ScanFinishProcessor processor = new ScanFinishProcessor();
        processor.process(getApplicationContext(), scanType);
    }
}
