// Stand-in for the iBeacon library's IBeaconConsumer: the component that binds to the beacon
// service through IBeaconManager and is called back once the service is connected.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    boolean bindService(Intent intent, ServiceConnection connection, int mode);

    void unbindService(ServiceConnection connection);
}
