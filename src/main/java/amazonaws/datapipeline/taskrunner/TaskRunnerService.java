/*
 * Runs task polling for one worker group on the shared poll service. Each poller hands its poll to
 * the injected TaskPoller along with the bound worker group, and the base class runs the work that
 * comes back.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.taskrunner.constants.WorkerGroup;

import org.joda.time.Duration;

import private_.com.amazonaws.services.datapipeline.poller.IntervalPoller;
import private_.com.amazonaws.services.datapipeline.poller.PollThreadService;
import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * The poll threads of one worker group: each poll asks the service for a task of the group and
 * hands the task's run to a worker thread.
 */
public class TaskRunnerService extends PollThreadService {

    public TaskRunnerService(String name, String groupName, Injector injector, int numPollingThreads,
                             int numWorkingThreads) {
        // The base class builds the pollers from TaskRunnerPoller.class through the injector,
        // which is how the @Inject fields below get their values.
        super(name, groupName, numPollingThreads, numWorkingThreads, injector, TaskRunnerPoller.class);
    }

    /**
     * Polls at most once a second; a poll that brings work within two seconds counts as fast and
     * lets the manager add pollers.
     */
    static class TaskRunnerPoller extends IntervalPoller {

        @Inject
        TaskPoller taskPoller;

        @Inject
        @WorkerGroup
        String workerGroup;

        @Override
        public Runnable actualPoll() {
            // The group comes from the injector's @WorkerGroup binding, so every poller of this
            // service asks for the same group.
            return taskPoller.poll(workerGroup);
        }

        @Override
        public Duration getPollInterval() {
            return Duration.standardSeconds(1);
        }

        @Override
        public Duration getFastPollTime() {
            return Duration.standardSeconds(2);
        }
    }
}
