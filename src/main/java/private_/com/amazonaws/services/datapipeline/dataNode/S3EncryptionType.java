/*
 * A plain enum without fields: server-side encryption or none.
 */
package private_.com.amazonaws.services.datapipeline.dataNode;

/**
 * How objects written to S3 are encrypted.
 */
public enum S3EncryptionType {
    SERVER_SIDE_ENCRYPTION, NONE
}
