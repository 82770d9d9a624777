/*
 * Derives settings for Redshift load and unload steps from S3 and DynamoDB data nodes and their
 * data formats. The path getters pick or demand an S3 path. The separator and escape getters fall
 * back to defaults, or pass configured values through escapeCharacter so they can sit inside a
 * single-quoted query literal. The DynamoDB getters supply a table name and a read percentage, and
 * missing required values raise RuntimeException.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.connector.dataformat.AbstractDataFormat;
import amazonaws.datapipeline.connector.dataformat.CSV;
import amazonaws.datapipeline.connector.dataformat.TSV;
import amazonaws.datapipeline.connector.dataformat.ValueSeparatedFormat;
import amazonaws.datapipeline.connector.dynamo.DynamoDBDataNode;
import amazonaws.datapipeline.connector.s3.S3DataNode;

import private_.com.amazonaws.services.datapipeline.dataFormat.FormatType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;

public class S3DataNodeHelper {

	/**
	 * Get the S3Path corresponding to the file, directory or manifest path of the dataNode
	 * @param dataNode
	 * @return S3Path
	 */
	public S3Path getInputPath(S3DataNode dataNode) {

		S3Path inputPath = null;
		// Precedence is file path, then directory path, then manifest path; the first non-null one
		// wins even when others are also set.
		if (dataNode.getFilePath() != null) {
			inputPath = dataNode.getFilePath();
		} else if (dataNode.getDirectoryPath() != null) {
			inputPath = dataNode.getDirectoryPath();
		} else if (dataNode.getManifestPath() != null) {
			inputPath = dataNode.getManifestPath();
		} else {
			throw new RuntimeException(
					"Data node has neither filePath nor directoryPath");
		}

		return inputPath;
	}
	
	public S3Path getOutputDirectory(S3DataNode dataNode) {
		if (dataNode.getDirectoryPath() == null) {
			throw new RuntimeException("The output data node must contain a directory path but none was found");
		}
		
		return dataNode.getDirectoryPath();
	}
	
	/**
	 *  Returns escaped and corrected column seperator. 
	 *  Backslash and single quote are escaped, so separators like ', \, newline etc
	 *  can be placed inside a quoted query literal.
	 */
	public String getEscapedColumnSeperator(AbstractDataFormat dataFormat) {
		// With no format or no separator the result is a comma; a configured tab comes back as the
		// two characters backslash and t.
		String columnDelimiter = ",";
		if (dataFormat != null && (dataFormat.getColumnSeparator() != null)) {
			columnDelimiter = escapeCharacter(dataFormat.getColumnSeparator());
		}
		return columnDelimiter;
	}
	
	/**
	 * Returns escaped and corrected csv/data escape sequence.
	 */
	public String getEscapedEscapeCharacter(AbstractDataFormat dataFormat) {
		// CSV and a missing format default to backslash plus double quote, and every other format
		// defaults to a doubled backslash; only a ValueSeparatedFormat with its own escape char
		// overrides either default.
		if (dataFormat instanceof CSV || dataFormat == null) {
			return getEscapedEscapeCharacter(dataFormat, "\\\"");
		} else {
			return getEscapedEscapeCharacter(dataFormat, "\\\\");
		}
	}
	
	public String getEscapedEscapeCharacter(AbstractDataFormat dataFormat,
			String defaultEscapeCharacter) {
		String escapeCharacter = defaultEscapeCharacter;
		if (dataFormat instanceof ValueSeparatedFormat) {
			ValueSeparatedFormat vsf = (ValueSeparatedFormat) dataFormat;
			if (vsf.getEscapeChar() != null) {
				escapeCharacter = escapeCharacter(vsf.getEscapeChar());
			}
		}
		return escapeCharacter;
	}
	
	public String getEscapedRecordSeperator(AbstractDataFormat dataFormat) {
		String recordSeparator = "\\n";
		if (dataFormat != null && dataFormat.getRecordSeparator() != null) {
			recordSeparator = escapeCharacter(dataFormat.getRecordSeparator());
		}
		return recordSeparator;
	}
	
	public String getEscapedQuoteCharacter(AbstractDataFormat dataFormat) {
		//Always the escaped double quote
		return "\\\"";
	}
	
	/**
	 * Returns an escape sequence for special characters (e.g. ' becomes \'), else returns
	 * the character as string (e.g. ',').
	 */
	public String escapeCharacter(int codePoint) {
		// Control and quoting characters map to backslash forms: 39 (single quote) gives
		// backslash-quote and 92 gives two backslashes, while any other code point, such as 44,
		// comes back unchanged as ",".
		switch (codePoint) {
			case 0:
				return "\\000";
			case 9:
				return "\\t";
			case 10:
				return "\\n";
			case 12:
				return "\\f";
			case 13:
				return "\\r";
			case 39:
				return "\\'";
			case 92:
				return "\\\\";
			default:
				StringBuffer s = new StringBuffer(codePoint);
				s.appendCodePoint(codePoint);
				return s.toString();
		}
	} 
	
	public String escapeCharacter(String text) {
		StringBuffer result = new StringBuffer();
		// Each character is escaped on its own and the pieces are joined, so the input '| becomes
		// \'|.
		for(int i = 0; i < text.length(); i++) { //For each char
		    result.append(escapeCharacter(text.codePointAt(i)));
		}
		return result.toString();
	}
	
	public String getDynamoDBTableName(DynamoDBDataNode input) {
		String tableName = input.getTableName();
		if (tableName == null) {
			throw new RuntimeException("A tableName is required on the input data node to load from DynamoDB");
		} else {
			return tableName;
		}
	}

	public int getDynamoDBReadPercent(DynamoDBDataNode input) {
		if (input.getReadThroughputPercent() == null) {
			return 50;
		} else {
			// The node's fraction is scaled to a whole percent and truncated, so 0.25 gives 25 and
			// 0.333 gives 33; with no value set the default is 50.
			return (int) (100.0 * input.getReadThroughputPercent());
		}
	}
	
	public FormatType getFormatType(AbstractDataFormat dataFormat) {
		// Only CSV and TSV map to a format type; a null format means NONE and any other subclass
		// is rejected.
		if (dataFormat == null) {
			return FormatType.NONE;
		} else if (dataFormat instanceof CSV) {
			return FormatType.CSV;
		} else if (dataFormat instanceof TSV) {
			return FormatType.TSV;
		} else {
			throw new RuntimeException("Unsupported data format " + dataFormat.getClass());
		}
		
	}
}
