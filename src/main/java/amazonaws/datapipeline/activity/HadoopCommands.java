/*
 * Each constant carries one fixed command prefix; the jar and kill prefixes end in a space, the fs
 * prefix does not.
 */
package amazonaws.datapipeline.activity;

/**
 * The host's hadoop command lines; a job id or path is appended to each.
 */
public enum HadoopCommands {
    JAR_COMMAND("hadoop jar "),
    KILL_COMMAND("hadoop job -kill "),
    FS_COMMAND("hadoop fs");

    private final String command;

    HadoopCommands(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
