/*
 * Builds the S3 log location of a task attempt by finding a pipelineLogUri field among the task's
 * objects, checking it with S3Path.isValid and appending the attempt root. Also lists local files
 * recursively in a fixed order.
 */
package private_.com.amazonaws.services.datapipeline.logging;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.collect.Lists;

/**
 * Where a task attempt's logs go: locally under the attempt's log root, and in S3 under the
 * pipeline's log URI (the "pipelineLogUri" field of the task's objects) followed by the same root.
 */
public class LogUtils {

	public static final String PIPELINE_LOG_URI = "pipelineLogUri";

	/**
	 * The attempt's own relative directory: "pipelineId/attemptId".
	 */
	public static String getAttemptLogRoot(TaskObject task) {
		return task.getPipelineId() + "/" + task.getAttemptId();
	}

	/**
	 * The S3 path of the attempt's logs, or null when the task names no log URI. The attempt
	 * object's value is taken first, then that of any other object of the task.
	 */
	public static S3Path getLogPath(TaskObject task) {
		// The attempt object is looked up by attempt id, so its value wins; when no object has
		// that id, getPipelineLogUri receives null and returns null.
		String logUri = getPipelineLogUri(task.getObjects().get(task.getAttemptId()));
		// The loop keeps running after a match but fills logUri only while it is null, so the
		// first object with a value, in the values' iteration order, is used.
		for (PipelineObject object : task.getObjects().values()) {
			if (logUri == null) {
				logUri = getPipelineLogUri(object);
			}
		}
		if (logUri == null || !S3Path.isValid(logUri)) {
			return null;
		}
		return new S3Path(logUri.replaceAll("/+$", "") + "/" + getAttemptLogRoot(task));
	}

	private static String getPipelineLogUri(PipelineObject object) {
		if (object != null) {
			for (Field field : object.getFields()) {
				// A field with this key but no string value is skipped, and the search goes on to
				// later fields.
				if (PIPELINE_LOG_URI.equals(field.getKey()) && field.getStringValue() != null) {
					return field.getStringValue();
				}
			}
		}
		return null;
	}

	/**
	 * Every file below the directory, at any depth, in name order.
	 */
	public static List<File> listFilesRec(File directory) {
		List<File> files = Lists.newArrayList();
		// listFiles returns null for a missing or unreadable directory, which yields an empty list
		// rather than an exception.
		File[] children = directory.listFiles();
		if (children != null) {
			// File sorts by path name, so the order is the same on every run.
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					// Depth first: a subdirectory's files are placed where the subdirectory sorts
					// among its siblings.
					files.addAll(listFilesRec(child));
				} else {
					files.add(child);
				}
			}
		}
		return files;
	}
}
