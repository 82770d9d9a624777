/*
 * Parses an S3 key of the form name@beg-end.ext into a prefix and two byte offsets, marking the
 * key invalid instead of throwing when it does not fit. Keys are ordered by start offset and, for
 * equal starts, by larger end first, so a covering range sorts before ranges that start with it.
 * contains and getSize build on the parsed offsets.
 */
package amazonaws.datapipeline.logpusher;

import private_.com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Objects;

/**
 * Used for parsing S3 keys based on the naming convention of the file
 * name@beg-end.ext where beg, end are offsets of the file in bytes
 * ext is any string.
 * 
 */
public class CompositeKey implements Comparable<CompositeKey> {

    String key;
    String prefix;
    Long beg;
    Long end;
    boolean valid = true;

    public CompositeKey(S3ObjectSummary summary) {
        this(summary.getKey());
    }

    public CompositeKey(String key) {
        this.key = key;
        // fileName@beg-end.ext
        int index = key.lastIndexOf("@");
        if (index != -1) {
            prefix = key.substring(0, index);
        } else {
            valid = false;
        }
        // Without @ the index is -1, so the whole key is scanned for offsets; prefix stays null
        // and the key is already invalid.
        String indexPart = key.substring(index + 1);
        int indexPartIndex = indexPart.lastIndexOf("-");
        // For app.log@0-1023.gz the part after @ is 0-1023.gz: the last dash and the last dot give
        // beg 0 and end 1023.
        int indexPartEnd = indexPart.lastIndexOf(".");
        if (indexPartIndex != -1 && indexPartEnd != -1) {
            try {
                beg = Long.parseLong(indexPart.substring(0, indexPartIndex));
                String endStr = indexPart.substring(indexPartIndex + 1, indexPartEnd);
                end = Long.parseLong(endStr);
            } catch (Exception e) {
                valid = false;
            }
        } else {
            valid = false;
        }
    }

    /**
     * Inclusive at both ends, so 0-199 contains 0-99 and itself; both keys need offsets, since a
     * null one fails on unboxing.
     */
    public boolean contains(CompositeKey aKey) {
        return beg <= aKey.beg && end >= aKey.end;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Long getBeg() {
        return beg;
    }

    public Long getEnd() {
        return end;
    }

    public long getSize() {
        // Offsets are inclusive: 0-1023 gives 1024; an invalid key counts as 0.
        return valid ? end - beg + 1 : 0;
    }

    public boolean getValid() {
        return valid;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
        result = prime * result + ((beg == null) ? 0 : beg.intValue());
        result = prime * result + ((end == null) ? 0 : end.intValue());
        result = prime * result + (valid ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof CompositeKey)) {
            return false;
        } else if (obj == this) {
            return true;
        }
        CompositeKey compKey = (CompositeKey) obj;
        // Compares key, prefix, offsets and validity.
        return Objects.equal(key, compKey.key) && Objects.equal(prefix, compKey.prefix)
                && Objects.equal(beg, compKey.beg) && Objects.equal(end, compKey.end)
                && valid == compKey.valid;
    }

    @Override
    public int compareTo(CompositeKey other) {
        if (other == null) {
            return 1;
        }

        // Ordering uses offsets only, so keys with different names and the same range compare as
        // 0.
        if (other.beg.equals(beg) && other.end.equals(end)) {
            return 0;
        } else if (beg < other.beg) {
            return -1;
        } else if (beg > other.beg) {
            return 1;
        } else if (end > other.end) {
            return -1;
        }
        return 1;
    }

    public String toString() {
        return "Key: " + key + " prefix:" + prefix + " Beg:" + beg + " end:" + end + " valid:"
                + valid;
    }

}
