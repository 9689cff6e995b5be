package com.raltalix.quavovel.ui.components;

import com.raltalix.quavovel.domain.models.QuavovelQueryResult;

/**
 * Result of QuavovelQuery.executeInBackground, delivered on the UI thread.
 */
public interface QuavovelQueryCallback {

    /**
     * result is null when an "ok" reply carries none.
     */
    void onComplete(QuavovelQueryResult result);

    void onError(Exception e);
}
