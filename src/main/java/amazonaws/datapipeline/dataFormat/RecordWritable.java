/*
 * Hadoop calls write to serialize the value and readFields to fill an instance it may reuse.
 * readFields always replaces the held record with a new GenericRecord.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;
import amazonaws.datapipeline.connector.GenericRecord;
import amazonaws.datapipeline.connector.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Carries one record as a Hadoop value. Serialized as the field count, then each field as its
 * length (-1 for a null value) followed by its bytes.
 */
public class RecordWritable implements Writable {

	private Record record;

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// setRecord must have been called first. Example: fields "ab" and null are written as 2,
		// then 2, 'a', 'b', then -1.
		out.writeInt(record.getFieldValues().size());
		for (ByteArray field : record.getFieldValues()) {
			if (field.isNull()) {
				out.writeInt(-1);
			} else {
				out.writeInt(field.getBytes().length);
				out.write(field.getBytes());
			}
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		GenericRecord newRecord = new GenericRecord();
		int count = in.readInt();
		// On reading, fields are named 1 to count, matching GenericRecord's positional names, and
		// any negative length becomes a null value.
		for (int i = 1; i <= count; i++) {
			int length = in.readInt();
			byte[] bytes = null;
			if (length >= 0) {
				bytes = new byte[length];
				in.readFully(bytes);
			}
			newRecord.addField(String.valueOf(i), bytes);
		}
		// The record is swapped in only after every field has been read, so a failed read leaves
		// the old record in place.
		record = newRecord;
	}
}
