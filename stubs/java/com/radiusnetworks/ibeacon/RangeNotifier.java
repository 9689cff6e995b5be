// Stand-in for the iBeacon library's RangeNotifier: given, each scan cycle, the beacons in range
// that match a ranged region (possibly none).
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
