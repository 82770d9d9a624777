/*
 * Builds RedshiftActivityRunner objects that pair a RedshiftLoader with the injected heartbeating
 * runner. create opens a connection with credentials for the given database through the injected
 * ConnectionFactory, then builds a new loader from it, the default S3 client and a WLM queue name.
 * The caller runs CancelableTasks through the runner and closes it when done, which closes the
 * loader.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.database.ConnectionFactory;
import amazonaws.datapipeline.database.Database;
import amazonaws.datapipeline.database.JdbcProperties;
import amazonaws.datapipeline.taskrunner.ProgressReporter;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Client;

import java.io.Closeable;
import java.io.IOException;

import private_.com.amazonaws.services.datapipeline.redshift.CancelableTask;
import private_.com.amazonaws.services.datapipeline.redshift.JdbcConnectionWithCredentials;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;
import private_.com.amazonaws.services.s3.AmazonS3;
import com.google.inject.Inject;

/**
 * Convenience class for creating a RedshiftLoader and closing it when done.
 */
public class RedshiftActivityRunnerFactory {

    @Inject
    ConnectionFactory connectionFactory;

    @Inject
    HeartbeatingTaskRunner runner;

    @Inject
    @DefaultS3Client
    AmazonS3 s3Client;


    /**
     * An inner class, so each runner uses its factory's injected connection factory, S3 client and
     * task runner.
     */
    public class RedshiftActivityRunner implements Closeable {
        JdbcProperties jdbcProps;
        JdbcConnectionWithCredentials redshiftConnection;
        RedshiftLoader loader;

        public RedshiftActivityRunner(Database database, String wlmQueue) {
            // The connection is obtained in the constructor, so calling create already opens it.
            this.redshiftConnection = connectionFactory.getConnectionWithCredentials(database);
            this.loader = new RedshiftLoader(redshiftConnection, s3Client, wlmQueue);
        }

        public RedshiftLoader getLoader() {
            return loader;
        }

        /**
         * timeout is handed to HeartbeatingTaskRunner as its sleep time, the interval between
         * progress reports while the task runs on its own thread.
         */
        public void run(CancelableTask task, ProgressReporter progressReporter, int timeout) {
            runner.run(task, progressReporter, timeout);
        }

        /**
         * Only the loader is closed; callers should close the runner, for example with
         * try-with-resources, after its tasks finish.
         */
        @Override
        public void close() throws IOException {
            loader.close();
        }
    }

    public RedshiftActivityRunner create(Database database, String wlmQueue) {
        return new RedshiftActivityRunner(database, wlmQueue);
    }

}
