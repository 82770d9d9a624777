package amazonaws.datapipeline.connector.staging;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.Closeable;

/**
 * An interface used to stage the files to the local directory from s3 or
 * from the local directory to the s3.
 * 
 */
public interface StagingConnector extends Closeable {

    /**
     * Closes all resources.
     */
    @Override
    public void close() throws TaskExecutionException;

    /**
     * Stages the files from local, directory to the s3 path or from s3 path to the local,
     * directory.
     */
    public void stage() throws TaskExecutionException;

}
