/*
 * Wraps one field's bytes without copying them: the array passed in or set is the same array later
 * returned.
 */
package amazonaws.datapipeline.connector;

/**
 * The raw bytes of one field value. A null array stands for a null value.
 */
public class ByteArray {
    private byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isNull() {
        return bytes == null;
    }
}
