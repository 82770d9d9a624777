/*
 * Guice module that prepares and binds the task runner's working directories. The constructor
 * checks the output directory, then resolves the staging, log and temp directories against it.
 * Each directory is created if absent and proved writable with a throwaway file, and any failure
 * becomes a RuntimeException. configure then binds the four File instances under their own binding
 * annotations, so injection points choose a directory by annotation.
 */
package amazonaws.datapipeline.taskrunner;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.UUID;

import com.google.common.io.Files;
import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;

public class DirectoryModule extends AbstractModule {
	public static final String DEFAULT_STAGING_DIR = "staging";
	public static final String DEFAULT_LOG_DIR = "logs";
	public static final String DEFAULT_TMP_DIR = "tmp";

	private File outputDir;
	private File stagingDir;
	private File logDir;
	private File tempDir;

	public DirectoryModule(File outputDir) {
		this(outputDir, DEFAULT_STAGING_DIR, DEFAULT_LOG_DIR, DEFAULT_TMP_DIR);
	}

	public DirectoryModule(File outputDir, String stagingDir,
			String logDir, String tempDir) {
		this.outputDir = outputDir;
		
		try {
			verify(this.outputDir, "output");

			// Relative names land under the output directory, so the default "logs" becomes
			// <output>/logs; absolute paths are used as given.
			this.stagingDir = resolve(this.outputDir, stagingDir, DEFAULT_STAGING_DIR);
			this.logDir = resolve(this.outputDir, logDir, DEFAULT_LOG_DIR);
			this.tempDir = resolve(this.outputDir, tempDir, "temp");
						
		} catch (Exception e) {
			throw new RuntimeException("Unable to create directories "
					+ this.stagingDir, e);
		}
	}

	public File getLogDirectory() {
		return this.logDir;
	}

	public File getoutputDirectory() {
		return this.outputDir;
	}

	private File resolve(File outputDir, String target, String name) 
			throws IOException {
		File other = new File(target);
		if (!other.isAbsolute()) {
			other = new File(outputDir, target);
		}
		verify(other, name);
		return other;
	}

	/**
	 * Make sure the directory can be created if not already present, then
	 * verify that we can write to it.
	 */
	public void verify(File dir, String name) throws IOException {
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				throw new IllegalArgumentException(String.format(
						"Not a directory: %s: %s", name, dir));
			} 
		} else {
			if (!dir.mkdirs()) {
				throw new IllegalArgumentException(String.format(
						"Cannot create %s directory: %s", name, dir));
			}
		}
						
		// A random UUID with its non-word characters (its hyphens) turned into underscores gives a
		// probe name that will not clash with existing files.
		String randomName = UUID.randomUUID().toString().replaceAll("\\W", "_");
		File test = new File(dir, randomName);
		
		Files.touch(test);
		// The probe must both exist after touch and be deleted; if either fails the directory
		// counts as unwritable, and on success no probe file is left behind.
		if (!(test.exists() && test.delete())) {
			throw new IllegalArgumentException(String.format(
					"Cannot write to %s directory: %s", name, dir));				
		}
	}

	/**
	 * Each binding uses toInstance, so every injection of an annotated File receives the same
	 * object chosen in the constructor.
	 */
	@Override
	protected void configure() {
		bind(File.class).annotatedWith(LoggingDirectory.class).toInstance(
				logDir);
		bind(File.class).annotatedWith(StagingDirectory.class).toInstance(
				stagingDir);
		bind(File.class).annotatedWith(TempDirectory.class).toInstance(
				tempDir);
		bind(File.class).annotatedWith(OutputDirectory.class).toInstance(
				outputDir);
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface LoggingDirectory {
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface StagingDirectory {
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface TempDirectory {
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OutputDirectory {
	}
}
