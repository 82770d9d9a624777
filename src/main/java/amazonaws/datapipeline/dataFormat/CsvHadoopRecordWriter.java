/*
 * Writes records to a file through Hadoop's FileSystem for both RecordWriter APIs. The constructor
 * creates the file, gzip-wrapped when the format is compressed, and builds a format writer on it
 * with RecordWriterFactory. write hands each value's Record to that writer and ignores the key.
 * Each close method closes the stream. out and recordWriter are protected so CsvHiveRecordWriter
 * can reuse them.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;

import com.google.common.base.Throwables;

public class CsvHadoopRecordWriter extends
	org.apache.hadoop.mapreduce.RecordWriter<LongWritable,RecordWritable> 
	implements org.apache.hadoop.mapred.RecordWriter<LongWritable,RecordWritable>
{
	private static Logger logger = Logger.getLogger(CsvHadoopRecordWriter.class);
	protected OutputStream out;
	protected RecordWriter recordWriter;
	
	public CsvHadoopRecordWriter(Path path, Configuration configuration, RecordFormat recordFormat) {
		try {
			FileSystem fs = FileSystem.get(path.toUri(), configuration);
			this.out = getSuitablyCompressedOutputStream(fs, configuration, path, recordFormat);
			this.recordWriter = (new RecordWriterFactory(recordFormat)).create(out);
			logger.info("Opened " + path + " for writing as " + RecordFormatSerializer.serialize(recordFormat));
		} catch (Exception e) {
			// A failure while creating the file or writer is rethrown unchecked from the
			// constructor.
			Throwables.propagate(e);
		}
	}

	@Override
	public void write(LongWritable key, RecordWritable value) throws IOException {
		// The key plays no part; a value without a Record is rejected.
		if (value.getRecord() != null) {
			recordWriter.writeRecord(value.getRecord());
		} else {
			throw new RuntimeException("No record provided");
		}
	}

	@Override
	public void close(Reporter reporter) throws IOException {
		logger.info("Close");
		// Closes the stream directly rather than the record writer. For gzip output, closing the
		// GZIPOutputStream finishes the compressed data and closes the file stream.
		out.close();
	}
	
	private OutputStream getSuitablyCompressedOutputStream(FileSystem fs, Configuration configuration, Path path,
			RecordFormat recordFormat) throws IOException {
		if (recordFormat.isCompressed()) {
			logger.info("Returning compressed stream for " + path);
			FSDataOutputStream uncompressedStream = fs.create(path);
			// The path is used exactly as given, so compressed output gets no extra file suffix
			// here.
			return new GZIPOutputStream(uncompressedStream);
		} else {
			logger.info("Returning uncompressed stream for " + path);
			return fs.create(path);
		}
	}

	@Override
	public void close(TaskAttemptContext context) throws IOException,InterruptedException {
		out.close();
	}

}
