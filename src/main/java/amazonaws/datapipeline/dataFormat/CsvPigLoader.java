/*
 * Pig load function that turns records into tuples of raw byte fields. The constructor
 * deserializes the RecordFormat from the first argument. setLocation sets the input path, and
 * getInputFormat returns an inner format that opens a CsvHadoopRecordReader with that format for
 * each split. Pig passes that reader to prepareToRead, which must run before getNext. getNext then
 * turns one record into one tuple per call.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;
import org.apache.pig.LoadFunc;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

public class CsvPigLoader extends LoadFunc {

	private static Logger logger = Logger.getLogger(CsvPigLoader.class);
	private static TupleFactory tupleFactory = TupleFactory.getInstance();
	org.apache.hadoop.mapreduce.RecordReader<LongWritable,RecordWritable> 
		recordReader;
	RecordFormat recordFormat;
	
	/**
	 * Non-static inner class, so the readers it creates use the enclosing loader's recordFormat.
	 */
	private class CsvInputFormat extends FileInputFormat<LongWritable, RecordWritable> {
		@Override
		public org.apache.hadoop.mapreduce.RecordReader<LongWritable, RecordWritable> 
			createRecordReader(InputSplit split, TaskAttemptContext context)
				throws IOException, InterruptedException {
			URI fileUri = ((FileSplit)split).getPath().toUri();
			return new CsvHadoopRecordReader(fileUri, context.getConfiguration(), recordFormat);
		}
	}

	public CsvPigLoader(String[] args) {
		// Only args[0] is read; any further arguments are ignored.
		if (args.length > 0) {
			recordFormat = RecordFormatSerializer.deserialize(args[0]);
		} else {
			throw new RuntimeException("No record format supplied");
		}
	}
	
	@Override
	public InputFormat getInputFormat() throws IOException {
		return new CsvInputFormat();
	}

	@Override
	public Tuple getNext() throws IOException {
		try {
			// nextKeyValue returns false after the last record, and null tells Pig there are no
			// more tuples.
			if (!recordReader.nextKeyValue()) {
				// Signifies end of stream
				return null;
			} else {
				List<DataByteArray> protoTuple = Lists.newArrayList();
				@SuppressWarnings("unchecked")
				List<ByteArray> fields = recordReader.getCurrentValue().getRecord().getFieldValues();
				for (ByteArray field : fields) {
					protoTuple.add(new DataByteArray(field.getBytes()));
				}
				return tupleFactory.newTupleNoCopy(protoTuple);
			}
		} catch (Exception e) {
			Throwables.propagate(e);
			// Never reached, because propagate always throws.
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepareToRead(
			org.apache.hadoop.mapreduce.RecordReader recordReader, PigSplit pigSplit)
			throws IOException {
		this.recordReader = (org.apache.hadoop.mapreduce.RecordReader<LongWritable,RecordWritable>)recordReader;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setLocation(String location, Job job) throws IOException {
		// The location string is handed to FileInputFormat unchanged, so a comma-separated
		// location names several paths.
		FileInputFormat.setInputPaths(job, location);
	}
}
