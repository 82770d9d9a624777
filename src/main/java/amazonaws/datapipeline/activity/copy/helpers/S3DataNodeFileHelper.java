package amazonaws.datapipeline.activity.copy.helpers;

import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Client;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

public class S3DataNodeFileHelper {
    AmazonS3 s3Client;

    @Inject
    public S3DataNodeFileHelper(@DefaultS3Client AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }

    /**
	 * @return a {@link List} of input/output {@link S3Path} pairs.
	 */
	public List<S3CopyEntry> getCopyEntries(S3DataNode input, S3DataNode output) {

        // A directory path on the input takes precedence over its file path, and the output's
        // encryption type is applied to every entry returned.
        S3Path outputDirPath = output.getDirectoryPath();
        S3Path inputDirPath = input.getDirectoryPath();
        S3Path inputFile = input.getFilePath(), outputFile = output.getFilePath();


        // If the input is a directory path and the output is also a directory path,
        // then we must replicate the structure of the input directory in the output
        // directory.
        if (inputDirPath != null) {
            if (outputDirPath == null) {
                throw new TaskExecutionException("Input has a directoryPath but output doesn't have a directoryPath");
            }
            // Both prefixes get a trailing slash, so the listing matches only keys inside the
            // directory and not siblings such as "data2/x" for "data". The prefix swap then also
            // keeps key boundaries.
            return getInputFiles(addTrailingSlash(inputDirPath), addTrailingSlash(outputDirPath), output.getS3EncryptionType());
        }

        // if the input is a file path, and the output is a directory path, then we keep the
        // same base name, but place it directly under the output directory.
        else if (inputFile != null) {
            if (outputDirPath != null) {
                // Example: input key "in/a/b.csv" with output directory "out" gives "out/b.csv".
                outputFile = new S3Path(outputDirPath.getBucket(), pathJoin(outputDirPath,getBaseName(inputFile)));
                return Lists.newArrayList(new S3CopyEntry(inputFile, outputFile, output.getS3EncryptionType()));
            } else {
                // The input is a file, and the output is also a file, so we copy the input directly to the output
                return Lists.newArrayList(new S3CopyEntry(inputFile, outputFile, output.getS3EncryptionType()));
            }
		}

        throw new TaskExecutionException("Input has a directoryPath but output doesn't have a directoryPath");
	}

	/**
	 * Adds a trailing slash to an S3 {@link S3Path}.
	 *
     */
	private S3Path addTrailingSlash(S3Path dirPath) {


		if (dirPath.getKey().endsWith("/")) {
			return dirPath;
		} else {
			return new S3Path(dirPath.getBucket(), dirPath.getKey() + "/");
		}
	}

	/**
	 * Joins the key of a path and a base name with a slash character.
     */
	private String pathJoin(S3Path path, String baseName) {

		if (path.getKey().endsWith("/")) {
			return path.getKey() + baseName;
		} else {
			return path.getKey() + "/" + baseName;
		}
	}

	/**
	 * Gets the base name of a filename, ignoring any trailing slashes in the name.
     */
	private String getBaseName(S3Path path) {
		String key = path.getKey();
		// Example: "a/b.csv" gives "b.csv"; an empty key throws.
		int index = key.length() - 1;

		// Strip off any trailing slashes
		while (index >= 0 && key.charAt(index) == '/') {
			--index;
		}

		// Find the slash before the basename
		while (index >= 0 && key.charAt(index) != '/') {
			--index;
		}

		// Return the basename
		if ((index + 1) < key.length()) {
			return key.substring(index + 1);
		} else
			throw new RuntimeException(String.format("Unable to extract a basename from file '%s'", path));
	}


    /**
     * Lists every object under the input prefix, page by page, and maps each key onto the output
     * prefix.
     */
    List<S3CopyEntry> getInputFiles(S3Path inputPath, S3Path outputPath, S3EncryptionType outputEncryptionType) {
        List<S3CopyEntry> copyList = Lists.newArrayList();
        ListObjectsRequest request = new ListObjectsRequest().
                withBucketName(inputPath.getBucket()).withPrefix(inputPath.getKey());

        while (true) {
            ObjectListing response = s3Client.listObjects(request);
            for (S3ObjectSummary objSummary : response.getObjectSummaries()) {
                if (objSummary.getKey().equals(inputPath.getKey())) continue; // we're not interested in the container folder, only the items in it
                S3Path inputFile = new S3Path(objSummary.getBucketName(), objSummary.getKey());
                // Only the first occurrence of the input prefix is replaced, and that occurrence
                // starts every listed key. Quoting keeps characters such as '.' or '$' literal in
                // both pattern and replacement. Example: "in/" to "out/" turns "in/x/in/y" into
                // "out/x/in/y".
                S3Path outputFile = new S3Path(outputPath.getBucket(), inputFile.getKey().replaceFirst(Pattern.quote(inputPath.getKey()), Matcher.quoteReplacement(outputPath.getKey())));
                copyList.add(new S3CopyEntry(inputFile, outputFile, outputEncryptionType));
            }
            if (!response.isTruncated()) {
                break;
            } else {
                // A truncated listing continues from the marker of the last page; the loop ends
                // only on an untruncated page.
                request.setMarker(response.getNextMarker());
            }
        }

        return copyList;
    }
}
