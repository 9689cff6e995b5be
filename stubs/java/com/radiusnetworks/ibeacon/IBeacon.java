// Stand-in for the iBeacon library's IBeacon: one beacon seen by a scan, with its identifiers and
// its proximity derived from the measured distance (0 unknown, 1 immediate < 0.5 m,
// 2 near < 4 m, 3 far).
package com.radiusnetworks.ibeacon;

import java.util.ArrayList;
import java.util.List;

public class IBeacon {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final double distance;

    IBeacon(String proximityUuid, int major, int minor, double distance) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.distance = distance;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        if (distance < 0) {
            return 0;
        }
        if (distance < 0.5) {
            return 1;
        }
        if (distance < 4.0) {
            return 2;
        }
        return 3;
    }

    /**
     * The beacons in radio range, from the system property "stubs.ibeacon.inrange":
     * entries "uuid,major,minor,distance" (metres) separated by ';'.
     */
    static List<IBeacon> inRange() {
        List<IBeacon> beacons = new ArrayList<>();
        String setting = System.getProperty("stubs.ibeacon.inrange");
        if (setting == null) {
            return beacons;
        }
        for (String entry : setting.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] f = entry.split(",");
            beacons.add(new IBeacon(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()), Double.parseDouble(f[3].trim())));
        }
        return beacons;
    }
}
