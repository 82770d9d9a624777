// Stand-in for the cloud SDK's canned object permissions of S3. The local S3 stand-in keeps no
// permissions, so a request's choice has no effect there.
package private_.com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    /**
     * Only one of the SDK's canned ACLs is defined.
     */
    BucketOwnerFullControl
}
