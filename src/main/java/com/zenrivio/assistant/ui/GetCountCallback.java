/*
 * Receives the hog-app count, which HogAppsView delivers on the UI thread.
 */
package com.zenrivio.assistant.ui;

interface GetCountCallback {
    void onCountGetted(int hogAppsCount);
}
