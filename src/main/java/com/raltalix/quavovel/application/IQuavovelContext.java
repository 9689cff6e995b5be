package com.raltalix.quavovel.application;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.domain.services.IDomainService;

import java.util.Collection;

/**
 * What the application offers to the rest of the code; callers reach it by casting the
 * application context.
 */
public interface IQuavovelContext {

    void customizeEventParameters();

    <T> T getDomainService(Class<T> serviceClass);

    Collection<IDomainService> getDomainServiceList();

    DatabaseHelper getDbHelper();

    Preferences getPrefHelper();

    void startBackgroundWatcher();

    void stopBackgroundWatcher();

    void onLogoutAction();

    void onChangeEventAction();
}
