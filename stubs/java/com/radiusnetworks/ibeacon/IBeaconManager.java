// Stand-in for the iBeacon library's IBeaconManager. The Bluetooth radio is a device: a consumer
// binds to IBeaconService and, once connected, is called back (onIBeaconServiceConnect); while a
// consumer is bound and regions are ranged or monitored, a background thread runs scan cycles
// (scan period, then the between-scan period, of the foreground or background mode). Each cycle
// sees the beacons that the system property "stubs.ibeacon.inrange" names
// ("uuid,major,minor,distance" entries separated by ';'), reports to the range notifier those
// matching each ranged region, and tells the monitor notifier when a monitored region is entered
// or left. The thread ends when the last consumer unbinds or no region is left.
package com.radiusnetworks.ibeacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.radiusnetworks.ibeacon.service.IBeaconService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {

    private static IBeaconManager client;

    private final Context context;
    private final Map<IBeaconConsumer, ServiceConnection> consumers = new HashMap<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<>();
    private final Set<Region> insideRegions = new HashSet<>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private boolean backgroundMode;
    private long foregroundScanPeriod = 1100, foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = 10000, backgroundBetweenScanPeriod = 300000;
    private Thread scanner;

    private IBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext();
        // A new application context replaces the manager, dropping its consumers, regions and
        // notifiers; the library keeps its first instance for good.
        if (client == null || client.context != application) {
            client = new IBeaconManager(application);
        }
        return client;
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public synchronized void setForegroundScanPeriod(long millis) {
        foregroundScanPeriod = millis;
    }

    public synchronized void setForegroundBetweenScanPeriod(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    public synchronized void setBackgroundScanPeriod(long millis) {
        backgroundScanPeriod = millis;
    }

    public synchronized void setBackgroundBetweenScanPeriod(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    public synchronized boolean isBound(IBeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    public void bind(final IBeaconConsumer consumer) {
        if (isBound(consumer)) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (IBeaconManager.this) {
                    consumers.put(consumer, this);
                }
                consumer.onIBeaconServiceConnect();
                updateScanner();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (IBeaconManager.this) {
                    consumers.remove(consumer);
                }
                updateScanner();
            }
        };
        consumer.bindService(new Intent(consumer.getApplicationContext(), IBeaconService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unBind(IBeaconConsumer consumer) {
        ServiceConnection connection;
        synchronized (this) {
            connection = consumers.remove(consumer);
        }
        if (connection != null) {
            consumer.unbindService(connection);
        }
        updateScanner();
    }

    /** Returns false if the consumer is not bound. */
    public synchronized boolean setBackgroundMode(IBeaconConsumer consumer, boolean background) {
        if (!consumers.containsKey(consumer)) {
            return false;
        }
        backgroundMode = background;
        return true;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (this) {
            checkBound();
            rangedRegions.remove(region);
            rangedRegions.add(region);
        }
        updateScanner();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (this) {
            checkBound();
            rangedRegions.remove(region);
        }
        updateScanner();
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (this) {
            checkBound();
            monitoredRegions.remove(region);
            monitoredRegions.add(region);
            insideRegions.remove(region);
        }
        updateScanner();
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (this) {
            checkBound();
            monitoredRegions.remove(region);
            insideRegions.remove(region);
        }
        updateScanner();
    }

    private void checkBound() throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The IBeaconManager is not bound to the service");
        }
    }

    private synchronized boolean scanning() {
        return !consumers.isEmpty() && (!rangedRegions.isEmpty() || !monitoredRegions.isEmpty());
    }

    /** Starts the scan thread when there is something to scan, stops it when not. */
    private synchronized void updateScanner() {
        if (scanning() && scanner == null) {
            scanner = new Thread(new Runnable() {
                @Override
                public void run() {
                    scanCycles();
                }
            }, "IBeaconManager scan");
            scanner.setDaemon(true);
            scanner.start();
        } else if (!scanning() && scanner != null) {
            scanner.interrupt();
            scanner = null;
        }
    }

    private void scanCycles() {
        Thread self = Thread.currentThread();
        try {
            while (true) {
                long scan, between;
                synchronized (this) {
                    if (scanner != self) {
                        return;
                    }
                    scan = backgroundMode ? backgroundScanPeriod : foregroundScanPeriod;
                    between = backgroundMode ? backgroundBetweenScanPeriod : foregroundBetweenScanPeriod;
                }
                Thread.sleep(scan);
                report(self, IBeacon.inRange());
                Thread.sleep(between);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void report(Thread self, List<IBeacon> inRange) {
        List<Region> ranged;
        List<Region> entered = new ArrayList<>();
        List<Region> exited = new ArrayList<>();
        RangeNotifier ranging;
        MonitorNotifier monitoring;
        synchronized (this) {
            if (scanner != self) {
                return;
            }
            ranged = new ArrayList<>(rangedRegions);
            ranging = rangeNotifier;
            monitoring = monitorNotifier;
            for (Region region : monitoredRegions) {
                boolean inside = !inRegion(inRange, region).isEmpty();
                if (inside && insideRegions.add(region)) {
                    entered.add(region);
                } else if (!inside && insideRegions.remove(region)) {
                    exited.add(region);
                }
            }
        }
        if (ranging != null) {
            for (Region region : ranged) {
                ranging.didRangeBeaconsInRegion(inRegion(inRange, region), region);
            }
        }
        if (monitoring != null) {
            for (Region region : entered) {
                monitoring.didEnterRegion(region);
                monitoring.didDetermineStateForRegion(1, region);
            }
            for (Region region : exited) {
                monitoring.didExitRegion(region);
                monitoring.didDetermineStateForRegion(0, region);
            }
        }
    }

    private static List<IBeacon> inRegion(List<IBeacon> beacons, Region region) {
        List<IBeacon> found = new ArrayList<>();
        for (IBeacon beacon : beacons) {
            if (region.matches(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }
}
