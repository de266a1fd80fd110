/*
 * Forwards each broadcast it handles to the shared LocaleChangedManager, which then notifies
 * registered observers in the background.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

public final class LocaleChangedReceiver extends PostponableReceiver {
    public LocaleChangedReceiver() {
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        LocaleChangedManager manager = LocaleChangedManager.getInstance(context);
        manager.onLocaleChanged(intent);
    }
}
