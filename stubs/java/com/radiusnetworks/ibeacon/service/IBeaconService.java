// Stand-in for the iBeacon library's scanning service. The Bluetooth radio is a device: the scan
// cycles run in IBeaconManager; this service is what consumers start and bind to.
package com.radiusnetworks.ibeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class IBeaconService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The library's service returns a messenger binder that the manager talks through. This
        // plain Binder carries no interface.
        return new Binder();
    }
}
