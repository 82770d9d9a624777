/*
 * Uploads a local staging directory to the data node's S3 location when staged, and deletes that
 * directory on close. Every file under localDirPath is sent one at a time with the node's
 * encryption setting.
 */
package amazonaws.datapipeline.connector.staging;

import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import org.apache.commons.io.FileUtils;

/**
 * A StagingConnection implementation used to stage local file / directory to S3.
 * 
 */
public class StageInS3Connector implements StagingConnector {

    private static Logger LOG = Logger.getLogger(StageInS3Connector.class);

    S3DataNode node;
    File localDirPath;
    S3Helper helper;

    /**
     * Constructor for the class.
     */
    public StageInS3Connector(S3DataNode node, S3Helper helper, File localDirPath) {
        this.node = node;
        this.localDirPath = localDirPath;
        this.helper = helper;
    }

    /**
     * Deletes localDirPath recursively if it is a directory; any failure is rethrown as a
     * TaskExecutionException naming the node.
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

        S3Path s3NodePath =
                (node.getDirectoryPath() != null) ? node.getDirectoryPath() : node.getFilePath();

        helper.uploadFilesToS3(s3NodePath, localDirPath, node.getS3EncryptionType());
    }

}
