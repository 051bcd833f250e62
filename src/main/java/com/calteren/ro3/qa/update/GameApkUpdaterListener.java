/*
 * Callback contract for GameApkUpdater state changes and download byte progress.
 */
package com.calteren.ro3.qa.update;

public interface GameApkUpdaterListener {
    void onState(String state, String detail);
    void onProgress(long downloaded, long total);
}
