package amazonaws.datapipeline.cluster;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.CommaSeparatedParser;
import private_.com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import private_.com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.google.common.collect.Lists;

/**
 * Holds one StepConfig, built either by parsing a string or from a jar, arguments and main class.
 */
public class EmrStep {

    private StepConfig stepConfig;
    private static Logger logger = Logger.getLogger(EmrStep.class);

    public EmrStep(String stepString) {
        stepConfig = parse(stepString);
    }

    /**
     * With a null jar no config is built, the problem is only logged, and getStepConfig returns
     * null.
     */
    public EmrStep(String jar, List<String> arguments, String mainClass) {
        HadoopJarStepConfig hadoop = buildHadoopJarStep(jar, arguments, mainClass);
        if(hadoop != null) {
            stepConfig = buildStepConfig(hadoop);
        } else{
            logger.info("Incorrect values for EmrStep");
        }
    }

    private HadoopJarStepConfig buildHadoopJarStep(String jar, List<String> arguments, String mainClass) {
        if (jar != null) {
            // Null arguments become an empty list.
            if (arguments == null) {
                arguments = Lists.newArrayList();
            }
            if ( mainClass != null){
                return new HadoopJarStepConfig(jar).withArgs(arguments).withMainClass(mainClass);
            } else {
                return new HadoopJarStepConfig(jar).withArgs(arguments);
            }
        }
        return null;
    }

    public StepConfig getStepConfig() {
        return this.stepConfig;
    }

    /*
     * Constructs an StepConfig object from its string representation. For example, the string
     * "s3://us-east-1.elasticmapreduce/libs/script-runner/script-runner.jar,arg1,arg2" has
     * path "s3://us-east-1.elasticmapreduce/libs/script-runner/script-runner.jar" and two
     * arguments 'arg1' and 'arg2'.
     *
     * The arguments are split with CommaSeparatedParser. The jar is not validated.
     *
     * An empty step string is invalid and will raise an exception.
     */
    public static StepConfig parse(String stepString) {

        if (stepString.isEmpty()) {
            throw new TaskExecutionException("EMR job step string is empty!");
        }

        // Only the first comma separates the jar from the rest. The jar is taken as is.
        String[] tokens = stepString.split(",", 2);

        String jar = tokens[0];

        // With no comma the step gets no arguments.
        String[] args = new String[0];
        if (1 < tokens.length) {
            args = splitWithEscape_v2(tokens[1], ',');
        }

        logger.info(String.format("Creating EMR StepConfig with jar='%s' and args='%s'", jar, Arrays.toString(args)));

        HadoopJarStepConfig hadoop = new HadoopJarStepConfig()
        .withJar(jar)
        .withArgs(args);


        return buildStepConfig(hadoop);
    }

    private static StepConfig buildStepConfig(HadoopJarStepConfig hadoop) {
        // CONTINUE keeps the cluster going on to later steps when this one fails.
        return new StepConfig()
        .withActionOnFailure("CONTINUE")
        .withHadoopJarStep(hadoop);
    }

    /*
     * Split comma separated values using CommaSeparatedParser; the delimiter argument is not used.
     */
    static String[] splitWithEscape_v2(final String input, char delim) {
        // The delim argument is ignored.
        return CommaSeparatedParser.parse(input);
    }

    /*
     * Split comma separated values with escape support. e.g., input: "val 1,val\,2,val3" ->
     *           output: ["val 1","val,2","val3"]
     */
    static String[] splitWithEscape(final String text, final char delim) {

        List<String> tokens = Lists.newArrayList();

        boolean escaped = false;
        StringBuffer sb = new StringBuffer();

        // A backslash escapes the next char only when it is not itself escaped. For example, in
        // "a\\,b" the comma still splits.
        for (char ch : text.toCharArray()) {

            // if this is an unescaped delimiter then we
            // create the output token and reset the search
        	if (ch == delim && !escaped) {

                // Only the first backslash of each token is removed. For example, "a\,b\,c" gives
                // the single token "a,b\,c".
                tokens.add(sb.toString().replaceFirst("\\\\", ""));

                sb.delete(0, sb.length());

            } else {

                // next escaped is true if current
                // character is an escape character
                // which is not escaped
                if (ch == '\\') {
                    escaped = !escaped;
                } else {
                    escaped = false;
                }

                sb.append(ch);
            }
        }

        // A trailing empty token is dropped while inner ones are kept. For example, "a,,b," gives
        // ["a","","b"], and empty input gives an empty array.
        if (sb.length() > 0) {
            tokens.add(sb.toString().replaceFirst("\\\\", ""));
        }

        return tokens.toArray(new String[0]);
    }
}
