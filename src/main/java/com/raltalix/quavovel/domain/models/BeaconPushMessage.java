package com.raltalix.quavovel.domain.models;

/**
 * JSON body of QuavovelApiService.sendPush; nothing in the app builds one yet.
 */
public class BeaconPushMessage {
}
