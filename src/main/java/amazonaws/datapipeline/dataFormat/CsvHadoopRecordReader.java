/*
 * Adapts a format RecordReader to both Hadoop RecordReader APIs. init opens the file through
 * FileSystem, notes its length, wraps it in gzip when the format is compressed, and builds the
 * record reader with RecordReaderFactory. next pulls one record into the given value and sets the
 * key to a zero-based running index. nextKeyValue fills the shared key and value through next.
 * Old-API callers build it through the constructor. New-API callers call initialize, which reuses
 * the recordFormat stored by an earlier init.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.Record;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

import com.google.common.base.Throwables;

/**
 * A hadoop record reader for reading csv data, usable through both the
 * mapred and the mapreduce APIs.
 *
 */
public class CsvHadoopRecordReader extends
	org.apache.hadoop.mapreduce.RecordReader<LongWritable,RecordWritable>
	implements org.apache.hadoop.mapred.RecordReader<LongWritable,RecordWritable> {
	
	private static Logger logger = Logger.getLogger(CsvHadoopRecordReader.class);
	private RecordReader recordReader;
	/**
	 * Zero-based index of the next record; init resets it to 0.
	 */
	private Long recordIndex;
	/**
	 * The raw file stream, kept apart from in so that position and progress are counted in file
	 * bytes even when in decompresses.
	 */
	private FSDataInputStream underlyingStream;
	private InputStream in;
	private long length;
	/**
	 * Shared objects returned by getCurrentKey and getCurrentValue and overwritten by each
	 * nextKeyValue.
	 */
	LongWritable key = new LongWritable();
	RecordWritable value = new RecordWritable();
	private Path path;
	private RecordFormat recordFormat;
	
	/**
	 * Opens the file at the given URI for reading.
	 */
	public CsvHadoopRecordReader(URI fileUri, Configuration jobConf, RecordFormat recordFormat) {
		init(fileUri, jobConf, recordFormat);
	}

	@Override
	public boolean next(LongWritable key, RecordWritable value) throws IOException {
		Record record = recordReader.readRecord();
		if (record != null) {
			value.setRecord(record);
			// The index is taken before the increment: the first record gets key 0 and leaves
			// recordIndex at 1.
			Long recordIndex = this.recordIndex;
			this.recordIndex++;
			key.set(recordIndex);
			return true;
		}
		return false;
	}
	
	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}
	@Override
	public RecordWritable createValue() {
		return new RecordWritable();
	}
	@Override
	public long getPos() throws IOException {
		// Return the position in the underlying stream. If the data is compressed,
		// this is the position in the compressed input, which is only approximate.
		return underlyingStream.getPos();
	}
	@Override
	public void close() throws IOException {
		// Closing in also closes underlyingStream, because a GZIPInputStream closes the stream it
		// wraps.
		in.close();
	}
	@Override
	public float getProgress() throws IOException {
		// Example: position 512 in a 2048-byte file gives 0.25. A zero-length file gives 0f/0,
		// which is NaN in float division.
		return (float)getPos()/length;
	}
	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}
	@Override
	public RecordWritable getCurrentValue() throws IOException, InterruptedException {
		return value;
	}
	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		URI fileUri = ((FileSplit)split).getPath().toUri();
		// Passes the recordFormat field, so the instance must already hold a format from an
		// earlier init.
		init(fileUri, context.getConfiguration(), recordFormat);
	}

	public void init(URI inputUri, Configuration jobConf, RecordFormat recordFormat) {
		this.path = new Path(inputUri);
		this.recordIndex = 0L;
		this.recordFormat = recordFormat;
		try {
			FileSystem fs = FileSystem.get(inputUri, jobConf);
			logger.info("Reading from " + inputUri);
			// Both fields start as the raw stream; only in may be replaced by the gzip wrapper
			// below.
			this.in = underlyingStream = fs.open(path);
			this.length = fs.getFileStatus(path).getLen();
			if (recordFormat.isCompressed()) {
				this.in = new GZIPInputStream(in);
			}
			this.recordReader = (new RecordReaderFactory(recordFormat)).create(in);
			logger.info("Opened " + path + " for reading as " + RecordFormatSerializer.serialize(recordFormat));
		} catch (Exception e) {
			// Closes the raw stream before rethrowing, so a failure after opening does not leave
			// the file open.
			IOUtils.closeStream(underlyingStream);
			Throwables.propagate(e);
		}
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		return next(key, value);
	}

}
