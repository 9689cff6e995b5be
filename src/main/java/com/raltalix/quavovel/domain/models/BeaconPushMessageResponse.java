package com.raltalix.quavovel.domain.models;

/**
 * Reply of QuavovelApiService.sendPush; nothing in the app reads it yet.
 */
public class BeaconPushMessageResponse {
}
