/*
 * Holds the sync analytics status in a single eagerly made object shared by the whole process.
 */
package com.lanravo.util;

/**
 * The SDK's settings, one shared object for the process; read from the GL thread as well as the UI
 * thread.
 */
public final class LanravoPreferences {

    private static final LanravoPreferences sInstance = new LanravoPreferences();

    // 0 is off; a status above 0 turns sync analytics and its overlay on.
    private volatile int mSyncAnalyticsStatus;

    private LanravoPreferences() {
    }

    public static LanravoPreferences instance() {
        return sInstance;
    }

    public int getSyncAnalyticsStatus() {
        return mSyncAnalyticsStatus;
    }

    public void setSyncAnalyticsStatus(int status) {
        mSyncAnalyticsStatus = status;
    }
}
