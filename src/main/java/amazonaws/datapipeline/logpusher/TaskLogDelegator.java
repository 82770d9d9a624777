/*
 * Works as a log4j appender whose targets are registered and removed per thread name through
 * addAppender and removeAppender. The map is read by every logging thread while other threads
 * change it, hence the concurrent map. Routing goes by thread name only, so two live threads with
 * the same name would share one task log.
 */
package amazonaws.datapipeline.logpusher;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

import private_.com.amazonaws.services.datapipeline.model.TaskObject;

/**
 * Hands each log event to the appender registered for the thread that logged it, so the lines a
 * worker thread logs while it runs a task go to that task's own log. Events of other threads are
 * dropped here.
 */
public class TaskLogDelegator extends AppenderSkeleton {

    private final AppenderFactory appenderFactory;
    private final Map<String, Appender> appenders = new ConcurrentHashMap<String, Appender>();

    public TaskLogDelegator(AppenderFactory appenderFactory) {
        this.appenderFactory = appenderFactory;
        setName("TaskLogDelegator");
    }

    /**
     * Starts routing the thread's events to a new appender for the task. If the appender cannot be
     * made, the task runs without its own log.
     */
    public void addAppender(String threadName, TaskObject task) {
        try {
            // put replaces any appender the thread still held, for example when removeAppender was
            // never called after an earlier task; the old one is closed so its file is released.
            Appender old = appenders.put(threadName, appenderFactory.buildAppender(task));
            if (old != null) {
                old.close();
            }
        } catch (IOException e) {
            // LogLog writes log4j's internal messages without going through any logger, so this
            // error cannot loop back into the appender being changed.
            LogLog.error("Could not make the log of task " + task.getTaskId(), e);
        }
    }

    public void removeAppender(String threadName) {
        Appender appender = appenders.remove(threadName);
        if (appender != null) {
            appender.close();
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        Appender appender = appenders.get(event.getThreadName());
        if (appender != null) {
            appender.doAppend(event);
        }
    }

    @Override
    public void close() {
        // closed is the AppenderSkeleton flag, and once it is set doAppend drops further events;
        // removing keys while iterating keySet is allowed on a ConcurrentHashMap.
        closed = true;
        for (String threadName : appenders.keySet()) {
            removeAppender(threadName);
        }
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because each delegate appender formats with its own.
        return false;
    }
}
