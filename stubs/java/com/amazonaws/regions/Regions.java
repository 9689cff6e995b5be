// Stand-in for the AWS SDK's com.amazonaws.regions.Regions.
package com.amazonaws.regions;

/**
 * Only EU_WEST_1 of the SDK's regions is defined here.
 */
public enum Regions {
    EU_WEST_1
}
