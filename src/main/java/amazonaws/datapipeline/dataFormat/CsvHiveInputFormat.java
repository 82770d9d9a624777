/*
 * Hive input format for the old mapred API. It reads each split's file with a
 * CsvHadoopRecordReader whose format comes from HiveTableProperties, built from the job conf and
 * the file path with null table properties.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

public class CsvHiveInputFormat extends FileInputFormat<LongWritable, RecordWritable> {

	@Override
	public org.apache.hadoop.mapred.RecordReader<LongWritable, RecordWritable> getRecordReader(
			InputSplit split, JobConf conf, Reporter reporter) throws IOException {
		// Only the split's path is used; its start offset and length are not passed to the reader.
		Path filePath = ((FileSplit)split).getPath();
		URI fileUri = filePath.toUri();
		HiveTableProperties inputProperties = new HiveTableProperties(conf, filePath, null);
		return new CsvHadoopRecordReader(fileUri, conf, inputProperties.getRecordFormat());
	}

	/**
	 * Needed because the reader opens and reads the whole file from its start whatever split it is
	 * given.
	 */
	@Override
	protected boolean isSplitable(FileSystem fs, Path filename) {
		// files are always read whole
		return false;
	}
}
