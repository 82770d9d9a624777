/*
 * Binds the worker group and task runner id strings under their annotations and registers
 * TaskPoller, so the child injector TaskPollService builds can supply them and TaskPoller
 * instances.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.taskrunner.constants.TaskrunnerId;
import amazonaws.datapipeline.taskrunner.constants.WorkerGroup;

import com.google.inject.AbstractModule;

public class TaskPollerModule extends AbstractModule{

	String workerGroup;
	String taskrunnerId;

	public TaskPollerModule(String workerGroup, String taskrunnerId) {
		this.workerGroup = workerGroup;
		this.taskrunnerId = taskrunnerId;
	}

	@Override
	protected void configure() {
		bind(String.class).annotatedWith(WorkerGroup.class).toInstance(workerGroup);
		bind(String.class).annotatedWith(TaskrunnerId.class).toInstance(taskrunnerId);
		bind(TaskPoller.class);
	}
}
