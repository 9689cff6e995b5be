// Stand-in for the AWS SDK's com.amazonaws.services.s3.AmazonS3: an S3 client.
package com.amazonaws.services.s3;

/**
 * This has no methods, unlike the SDK's S3 client interface.
 */
public interface AmazonS3 {
}
