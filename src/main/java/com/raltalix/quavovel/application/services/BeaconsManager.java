/*
 * Uses the Radius Networks iBeacon library to range a fixed set of beacons and report detections
 * to one handler on the activity's UI thread. The constructor turns each given beacon into a
 * Region. startService checks Bluetooth LE support, an enabled adapter and granted permissions,
 * then starts the library's service, sets scan timing and binds; the library then calls
 * onIBeaconServiceConnect, which installs notifiers and begins ranging and monitoring every
 * region. stopService reverses this. The flags stopPending and locked decide whether a ranging
 * result is forwarded.
 */
package com.raltalix.quavovel.application.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.radiusnetworks.ibeacon.service.IBeaconService;
import com.raltalix.quavovel.domain.models.DeaBeacon;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconsManager implements IBeaconConsumer {

    /**
     * Each scan lasts 250 ms with 1000 ms between scans, the same in foreground and background
     * mode.
     */
    private static final int FOREGROUND_SCAN_PERIOD = 250, FOREGROUND_BETWEEN_SCAN_PERIOD = 1000;
    private static final int BACKGROUND_SCAN_PERIOD = 250, BACKGROUND_BETWEEN_SCAN_PERIOD = 1000;

    private final Object lockThis = new Object();
    private OnBeaconDetected onBeaconDetected;

    /**
     * Built once in the constructor and used unchanged by every start and stop.
     */
    private List<Region> regions;
    private IBeaconManager beaconManager;

    private Activity activity;
    private boolean locked;
    private boolean stopPending;

    public BeaconsManager(Activity act, BeaconList beacons) {
        this.activity = act;
        this.locked = false;
        this.stopPending = false;
        this.beaconManager = IBeaconManager.getInstanceForApplication(this.getApplicationContext());
        this.regions = new ArrayList<>();
        for (DeaBeacon beacon : beacons) {
            // The UUID serves as both the region's unique id and its proximity UUID, with major
            // and minor narrowing the region to a single beacon.
            addRegion(beacon.getUdid(), beacon.getUdid(), beacon.getMajor(), beacon.getMinor());
        }
    }

    @Override
    public void onIBeaconServiceConnect() {

        // The monitoring callbacks do nothing; only ranging results reach the handler.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
            }

            @Override
            public void didExitRegion(Region region) {
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }

        });

        beaconManager.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                // Once stopService has set the flag, results still arriving are dropped until
                // startService clears it.
                if (isStopPending()) {
                    return;
                }
                // locked skips a result that arrives while another is still being handled here; it
                // is released right after the handler is posted, not after the handler runs.
                if (isLocked()) {
                    return;
                }
                setLocked(true);
                // Empty results are not forwarded, so the handler only ever sees lists with at
                // least one beacon.
                if (!iBeacons.isEmpty()) {
                    final BeaconList list = new BeaconList(iBeacons);
                    // With no handler set, results are discarded.
                    if (null != BeaconsManager.this.onBeaconDetected) {
                        BeaconsManager.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BeaconsManager.this.onBeaconDetected.beaconDetected(list);
                            }
                        });
                    }
                }
                setLocked(false);
            }

        });

        // A RemoteException for one region is printed, and the remaining regions still start.
        for (Region region : regions) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        for (Region region : regions) {
            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public Context getApplicationContext() {
        // The library uses this context for its own binding, routed through bindService and
        // unbindService below.
        return this.activity.getApplicationContext();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return getApplicationContext().bindService(intent, serviceConnection, flags);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }

    private void setLocked(boolean value) {
        synchronized (this.lockThis) {
            this.locked = value;
        }
    }

    private boolean isStopPending() {
        return stopPending;
    }

    private void setStopPending(boolean stopPending) {
        synchronized (this.lockThis) {
            this.stopPending = stopPending;
        }
    }

    private boolean isLocked() {
        return this.locked;
    }

    private void addRegion(String uniqueId, String proximityUuid, int major, int minor) {

        Region r = new Region(uniqueId, proximityUuid, major, minor);
        this.regions.add(r);

    }

    public void setOnBeaconDetected(OnBeaconDetected handler) {
        this.onBeaconDetected = handler;
    }

    public void startService(boolean background) {
        setStopPending(false);
        // Does nothing if already bound, and silently does nothing when Bluetooth LE is missing,
        // the adapter is off or permissions are not granted; stopPending is still cleared first in
        // every case.
        if (this.beaconManager.isBound(this) == false) {
            if (this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if ((btAdapter != null) && btAdapter.isEnabled()) {
                    if (PermissionsUtils.checkForPermissionsBeacon(activity)) {
                        startServiceInternal(background);
                    }
                }
            }
        }
    }

    private void startServiceInternal(boolean background) {
        // The library's service is started explicitly as well as bound, which is why stopService
        // also stops it.
        this.activity.startService(new Intent(activity, IBeaconService.class));
        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.bind(BeaconsManager.this);
        setBackgroundMode(background);
    }

    public void setBackgroundMode(boolean background) {
        // Has no effect while not bound.
        if (this.beaconManager.isBound(this)==true) {
            this.beaconManager.setBackgroundMode(this,background);
        }
    }

    public void stopService() {
        // Set first so ranging callbacks arriving during teardown are ignored; startService clears it.
        setStopPending(true);
        if (this.beaconManager.isBound(this) == true) {
            try {
                // A RemoteException here skips the remaining regions in this loop, but monitoring
                // is still stopped below.
                for (Region region : regions) {
                    beaconManager.stopRangingBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                for (Region region : regions) {
                    beaconManager.stopMonitoringBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                if (this.beaconManager.isBound(this) == true) {
                    beaconManager.unBind(BeaconsManager.this);
                }
                // Any failure while unbinding or stopping the service is swallowed.
                this.activity.stopService(new Intent(activity, IBeaconService.class));
            } catch (Exception ex) {}
        }
    }

    public static interface OnBeaconDetected {
        void beaconDetected(BeaconList value);
    }

    /**
     * Serves both as the beacon list passed to the constructor and as the detection result passed
     * to the handler.
     */
    public static class BeaconList extends ArrayList<DeaBeacon> {

        public BeaconList() {
            super();
        }

        public BeaconList(@NonNull Collection<? extends IBeacon> data) {
            for (IBeacon iBeacon : data) {
                Log.d("BEACON", "[UUID] = " + iBeacon.getProximityUuid() + "; [MAJOR] = " + iBeacon.getMajor() + "; [MINOR] = " + iBeacon.getMinor() + "; [PROXIMITY] = " + iBeacon.getProximity());
                // Each library beacon becomes a DeaBeacon that keeps its UUID, major, minor and
                // proximity.
                this.add(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getProximity());
            }
        }

        public void add(String uuid, int major, int minor, int proximity) {
            super.add(new DeaBeacon(uuid, major, minor, proximity));
        }

    }

}
