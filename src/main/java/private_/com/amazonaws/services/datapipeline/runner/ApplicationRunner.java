/*
 * Runs a command through /bin/sh -c, copies its standard output as UTF-8 into a writer supplied by
 * the caller, and waits for the command to end.
 */
package private_.com.amazonaws.services.datapipeline.runner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

/**
 * Runs a shell command line and writes its standard output to the writer set beforehand; the
 * writer is closed when the command ends. Standard error goes to the program's own.
 */
public class ApplicationRunner {

	private static Logger logger = Logger.getLogger(ApplicationRunner.class);

	private Writer standardOutput;

	/**
	 * Must be called before runCommand; each run closes the writer, so every run needs a new one.
	 */
	public void setStandardOutput(Writer standardOutput) {
		this.standardOutput = standardOutput;
	}

	/**
	 * Waits for the command to end. A non-zero exit is logged.
	 */
	public void runCommand(String command) throws IOException {
		Process process = new ProcessBuilder("/bin/sh", "-c", command)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing stdin at once makes a command that reads input see end of file instead of
		// waiting forever.
		process.getOutputStream().close();
		Reader output = new InputStreamReader(process.getInputStream(), Charsets.UTF_8);
		try {
			// Copying before waitFor keeps the child from blocking on a full output pipe while
			// this thread waits for it to exit.
			CharStreams.copy(output, standardOutput);
			int exit = process.waitFor();
			if (exit != 0) {
				logger.warn("Command exited with " + exit + ": " + command);
			}
		} catch (InterruptedException e) {
			process.destroy();
			// Restores the interrupt flag, which catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running: " + command, e);
		} finally {
			output.close();
			standardOutput.close();
		}
	}
}
