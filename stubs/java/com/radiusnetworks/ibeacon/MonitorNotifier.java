// Stand-in for the iBeacon library's MonitorNotifier: told when a monitored region's beacons come
// into range (enter, state 1) or all leave it (exit, state 0).
package com.radiusnetworks.ibeacon;

/**
 * The library's interface also declares INSIDE = 1 and OUTSIDE = 0 as state constants. This stub
 * declares neither, so callers see the bare 1 and 0.
 */
public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
