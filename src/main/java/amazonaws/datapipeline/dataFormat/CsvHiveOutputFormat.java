/*
 * Hive output format with two entry points. getRecordWriter serves the mapred API and returns a
 * CsvHadoopRecordWriter on the task's output path, with no table properties. getHiveRecordWriter
 * serves Hive's file sink and returns a CsvHiveRecordWriter on the final path, with the table's
 * properties. In both, HiveTableProperties turns the job conf, path and properties into the
 * RecordFormat.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

import com.google.common.base.Throwables;

public class CsvHiveOutputFormat extends FileOutputFormat<LongWritable, RecordWritable>
	implements HiveOutputFormat<LongWritable, RecordWritable>
{
	private static Logger logger = Logger.getLogger(CsvHiveOutputFormat.class);
	@Override
	public org.apache.hadoop.mapred.RecordWriter<LongWritable, RecordWritable> getRecordWriter(
			FileSystem fs, JobConf jobConf, String pathName, Progressable progress) 
					throws IOException {
		try {
			// pathName is the task's unique file name, placed in the task's work folder under the
			// job output directory. A malformed pathName is rethrown unchecked. propagate always
			// throws, so the null return is never reached.
			Path path = getTaskOutputPath(jobConf, new URI(pathName).getPath());
			// The format is resolved from the path after it has been placed in the task's work
			// folder.
			RecordFormat recordFormat = new HiveTableProperties(jobConf, path, null).getRecordFormat();
			return new CsvHadoopRecordWriter(path, jobConf, recordFormat);
		} catch (URISyntaxException e) {
			Throwables.propagate(e);
			return null;
		}
	}

	@Override
	public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jobConf,
			Path finalOutPath, Class<? extends Writable> valueClass,
			boolean isCompressed, Properties tableProperties,
			Progressable progress) throws IOException {
		// valueClass and isCompressed are not passed on; whether output is gzipped follows the
		// RecordFormat alone.
		RecordFormat recordFormat = new HiveTableProperties(jobConf, finalOutPath, tableProperties).getRecordFormat();
		return new CsvHiveRecordWriter(finalOutPath, jobConf, recordFormat);
	}

}
