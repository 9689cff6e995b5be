/*
 * Holds one process-wide push provider: initializeLibrary sets it to the OneSignal provider and
 * initializes it with the given context. Until then provider() returns null and
 * libraryInitialized() returns false.
 */
package com.garvezo.pushnotifications;

import android.content.Context;

import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.garvezo.pushnotifications.providers.PushProvider;

public class PushManager {
    private static PushProvider mProvider = null;

    public static void initializeLibrary(Context ctx) {
        mProvider = OneSignalProvider.getInstance();
        mProvider.initialize(ctx);
    }

    public static PushProvider provider() {
        return mProvider;
    }

    public static boolean libraryInitialized() {
        return mProvider != null;
    }
}
