/*
 * Builds and controls a TaskRunnerService running on a child injector that combines the caller's
 * modules with a TaskPollerModule for the worker group and runner id. With zero or fewer polling
 * threads no service is built, so start, stop, close and waitForStopped do nothing, while run
 * still blocks forever.
 */
package amazonaws.datapipeline.taskrunner;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import com.google.inject.Injector;
import com.google.inject.Module;

public class TaskPollService {
    static final Duration DEFAULT_REPORT_PROGRESS_INTERVAL_MINS = Duration.standardMinutes(10);

    TaskRunnerService activityService;
    Injector injector;

    Logger logger = Logger.getLogger(getClass());


    public TaskPollService(Injector injector,
                           String workerGroup,
                           String taskrunnerId,
                           int numPollingThreads,
                           int numWorkingThreads, Module... modules) {
        logger.info(String.format("TaskPollService initialized  with workerGroup %s taskrunnerId %s pollerThreads %s workerThreads %s ", workerGroup, taskrunnerId, numPollingThreads, numWorkingThreads));

        this.injector = injector;

        TaskPollerModule remoteRunnerModule = new TaskPollerModule(workerGroup, taskrunnerId);
        Injector childInjector = injector.createChildInjector(ModuleUtils.addModules(modules, remoteRunnerModule));
        if(numPollingThreads > 0) {
            String threadName = "TaskRunnerService-" + workerGroup;
            // Both name arguments get the same value, for example "TaskRunnerService-wg1" for
            // worker group wg1.
            activityService = new TaskRunnerService(threadName, threadName, childInjector, numPollingThreads, numWorkingThreads);
        }
    }

    /*
     *  Starts the various services
     */
    public void start(){
        if(activityService != null){
            activityService.start();
        }
    }

    public void waitForever() {
        try{
            // Sleeps in 100-second slices; only an exception such as an interrupt ends the loop,
            // and it is rethrown unchecked.
            while(true){
                Thread.sleep(100000);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    public void run(){
        start();
        waitForever();
    }

    public void close(){
        if(activityService != null){
            activityService.close();
        }
    }

    public void stop(){
        if(activityService != null){
            activityService.stop();
        }
    }

    public void waitForStopped(long timeout){
        // The timeout is in milliseconds; the time left is recomputed from this deadline just
        // before the service wait.
        long deadline = System.currentTimeMillis() + timeout;

        if(activityService != null){
            activityService.waitForStopped((int) (deadline-System.currentTimeMillis()));
        }
    }

    public void stopAndWait(long timeout){
        stop();
        waitForStopped(timeout);
    }
}
