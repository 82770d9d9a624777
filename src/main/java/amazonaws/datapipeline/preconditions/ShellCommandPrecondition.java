/*
 * Precondition that runs a shell command or script through the injected CommandRunner, treating
 * exit status 0 as satisfied and any other status as unmet, so AbstractPrecondition retries it.
 * The command, script location, output destinations and arguments come from properties, and cancel
 * goes to the same runner.
 */
package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.objects.CommandRunner;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.inject.Inject;

@DataPipelineObject (id = "ShellCommandPrecondition")
public class ShellCommandPrecondition extends AbstractPrecondition {

    @Property
    private String command;

    @Property
    private S3Path scriptUri;

    @Property
    private String stderr;

    @Property
    private String stdout;

    @Property
    private List<String> scriptArgument;

    @Inject
    private CommandRunner commandRunner;

    @Override
    public boolean evaluate(TaskRunContext context) {

        // Every evaluation passes all five properties to the runner, unset ones as null, and uses
        // the exit value that run returns.
        int exitValue = commandRunner
            .withCommand(command)
            .withScriptUri(scriptUri)
            .withStderr(stderr)
            .withStdout(stdout)
            .withArgument(scriptArgument)
            .run(context);
        return exitValue == 0;
    }

    // These package-private setters let code in this package set the command and output
    // destinations directly.
    void setCommand(String command) {
        this.command = command;
    }

    void setStderr(String stderr) {
        this.stderr = stderr;
    }

    void setStdout(String stdout) {
        this.stdout = stdout;
    }

    // Cancel is delegated entirely to the injected runner.
    @Override
    public void cancel() {
        commandRunner.cancel();
    }
}
