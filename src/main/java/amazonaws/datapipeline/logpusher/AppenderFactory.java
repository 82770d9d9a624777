/*
 * Contract for building a log4j Appender for a given task, where building may fail with an
 * IOException.
 */
package amazonaws.datapipeline.logpusher;

import java.io.IOException;

import org.apache.log4j.Appender;

import private_.com.amazonaws.services.datapipeline.model.TaskObject;

public interface AppenderFactory {

    public Appender buildAppender(TaskObject task) throws IOException;

}
