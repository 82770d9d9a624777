/*
 * Stores only the values. The name given to addField is dropped, so a field is known only by its
 * position.
 */
package amazonaws.datapipeline.connector;

import java.util.List;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

/**
 * A record built field by field, in the order the fields are added.
 */
public class GenericRecord implements Record {
    private final List<ByteArray> fieldValues = Lists.newArrayList();

    public void addField(String name, byte[] value) {
        fieldValues.add(new ByteArray(value));
    }

    /**
     * Adds a field holding the UTF-8 bytes of the value, named by its 1-based position.
     */
    public void addField(String value) {
        // The name is the count so far plus one, so the third field added is called "3". A null
        // value throws NullPointerException at getBytes.
        addField(String.valueOf(fieldValues.size() + 1), value.getBytes(Charsets.UTF_8));
    }

    @Override
    public List<ByteArray> getFieldValues() {
        // The live list is returned, so changes made through it change the record.
        return fieldValues;
    }
}
