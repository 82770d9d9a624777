/*
 * Pig store function that writes each tuple as one record. The constructor deserializes the
 * RecordFormat from the first argument, and setStoreLocation sets the job's output directory.
 * getOutputFormat returns an inner format that opens a CsvHadoopRecordWriter with that format on
 * the task's default work file. Pig hands that writer to prepareToWrite, and putNext turns each
 * tuple into a GenericRecord of string fields before writing it.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.GenericRecord;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.pig.StoreFunc;
import org.apache.pig.data.Tuple;

import com.google.common.base.Throwables;

public class CsvPigStorer extends StoreFunc {

	org.apache.hadoop.mapreduce.RecordWriter<LongWritable, RecordWritable> 
		recordWriter;
	/**
	 * One key object is reused for every write and never set, since the record writer ignores
	 * keys.
	 */
	LongWritable key = new LongWritable();
	Configuration conf;
	RecordFormat recordFormat;
	
	private class CsvOutputFormat extends FileOutputFormat<LongWritable, RecordWritable> {
		@Override
		public org.apache.hadoop.mapreduce.RecordWriter<LongWritable, RecordWritable> 
			getRecordWriter(TaskAttemptContext context) throws IOException,
					InterruptedException {
			try {
				// Each task attempt writes in its own work folder; the output committer moves the
				// file into the output directory only when the attempt succeeds.
				Path filePath = getDefaultWorkFile(context, "");
				return new CsvHadoopRecordWriter(filePath, context.getConfiguration(), recordFormat);
			} catch (Exception e) {
				Throwables.propagate(e);
				// Never reached, because propagate always throws.
				return null;
			}
		}
	}
	
	public CsvPigStorer(String[] args) {
		if (args.length > 0) {
			// Only args[0] is read; any further arguments are ignored.
			recordFormat = RecordFormatSerializer.deserialize(args[0]);
		} else {
			throw new RuntimeException("No record format supplied");
		}
	}
	
	@Override
	public OutputFormat getOutputFormat() throws IOException {
		return new CsvOutputFormat();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepareToWrite(org.apache.hadoop.mapreduce.RecordWriter recordWriter)
			throws IOException {
		this.recordWriter = (org.apache.hadoop.mapreduce.RecordWriter<LongWritable, RecordWritable>)recordWriter;
	}

	@Override
	public void putNext(Tuple tuple) throws IOException {
		// A new record is built for each tuple, so fields from earlier tuples do not carry over.
		RecordWritable value = new RecordWritable();
		GenericRecord record = new GenericRecord();
		try {
			for (int i = 0; i < tuple.size(); i++) {
				// TODO what if NullObjects are involved?
				// each field is added as its string form
				record.addField(tuple.get(i).toString());
			}
			value.setRecord(record);
			recordWriter.write(key, value);
		} catch (InterruptedException e) {
			// Only InterruptedException is wrapped; an IOException from the writer leaves putNext
			// as declared.
			Throwables.propagate(e);
		}
	}

	@Override
	public void setStoreLocation(String path, Job job) throws IOException {
		try {
			// The output path is the directory that CsvOutputFormat's committer moves each
			// attempt's file into.
			this.conf = job.getConfiguration();
			// A path that is not a valid URI throws URISyntaxException, which the catch rethrows
			// unchecked.
			FileOutputFormat.setOutputPath(job, new Path(new URI(path)));
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}
}
