// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferState.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only three of the SDK's transfer states are defined here.
 */
public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
