// Stand-in for Google Analytics' legacy com.google.android.apps.analytics.GoogleAnalyticsTracker (v1
// jar; its hits go to Google's servers, not reachable here): keeps the session's account, the custom
// variables and the page views tracked while a session runs.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private String account;
    private final String[] variabili = new String[6];
    private final List<String> pagine = new ArrayList<>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * The dispatch period and context are ignored, and hits are only kept in memory.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        account = accountId;
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        variabili[index] = name + "=" + value;
    }

    public void trackPageView(String pageUrl) {
        if (account != null) {
            pagine.add(account + " " + pageUrl);
        }
    }

    public void stopSession() {
        account = null;
    }
}
