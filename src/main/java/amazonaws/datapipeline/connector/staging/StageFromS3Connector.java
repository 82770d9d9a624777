/*
 * Downloads a data node's S3 input into a local directory when staged, and deletes that directory
 * on close. A node with a directory path is copied as a whole tree. Otherwise its file path is
 * listed as a key prefix, and each match is downloaded relative to it.
 */
package amazonaws.datapipeline.connector.staging;

import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;

import org.apache.log4j.Logger;

import org.apache.commons.io.FileUtils;

/**
 * A StagingConnection implementation used to stage the s3 file / directory to the local directory.
 * 
 */
public class StageFromS3Connector implements StagingConnector {

    private static Logger LOG = Logger.getLogger(StageFromS3Connector.class);
    S3DataNode node;
    File localDirPath;
    S3Helper helper;

    /**
     * Constructor for the class.
     */
    public StageFromS3Connector(S3DataNode node, S3Helper helper, File localDirPath) {
        this.node = node;
        this.localDirPath = localDirPath;
        this.helper = helper;
    }

    /**
     * Removes the local directory with all its contents; a missing path is skipped, and a delete
     * failure becomes a TaskExecutionException naming the node.
     */
    @Override
    public void close() throws TaskExecutionException {
        try {
            if (localDirPath.exists() && localDirPath.isDirectory()) {
                LOG.info("cleaning up directory " + localDirPath.getAbsolutePath());
                FileUtils.deleteDirectory(localDirPath);
            }
        } catch (Exception e) {
            throw new TaskExecutionException("Failed to delete input staging dir for "
                    + node.getName(), e);
        }
    }

    @Override
    public void stage() throws TaskExecutionException {
        if (node.getDirectoryPath() != null) {
            helper.downloadDirectory(node.getDirectoryPath(), localDirPath);
        } else {
            // A single matching object has an empty relative path and lands under its leaf name
            // directly in localDirPath.
            helper.downloadFilesFromS3(node.getFilePath(), localDirPath,
                    helper.getFilePathsFromS3(node.getFilePath()));
        }
    }

}
