/*
 * Adapts CsvHadoopRecordWriter to Hive's FileSinkOperator writer, reusing its stream and format
 * writer. write casts each Writable to RecordWritable before writing, and close closes the stream
 * whether or not the task aborted.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

public class CsvHiveRecordWriter extends CsvHadoopRecordWriter implements
		FileSinkOperator.RecordWriter {
	
	private static Logger logger = Logger.getLogger(CsvHiveRecordWriter.class);
	
	public CsvHiveRecordWriter(Path path, Configuration configuration, RecordFormat recordFormat) {
		super(path, configuration, recordFormat);
	}

	public void write(Writable w) throws IOException {
		// A Writable of any other type fails here with ClassCastException.
		RecordWritable value = (RecordWritable) w;
		if (value.getRecord() != null) {
			logger.info("write record");
			recordWriter.writeRecord(value.getRecord());
		} else {
			throw new RuntimeException("No record provided");
		}
	}
	
	public void close(boolean abort) throws IOException {
		logger.info("Close abort=" + abort);
		// abort is only logged; the output written so far is closed the same way as on success.
		out.close();
	}
}
