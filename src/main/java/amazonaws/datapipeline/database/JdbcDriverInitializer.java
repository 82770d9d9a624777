/*
 * Loads JDBC driver classes, either by name from the classpath or from a jar downloaded from an S3
 * path into the temp directory. Names of loaded or registered drivers are kept in the shared
 * static loadedDrivers set. Every method is synchronized on the class, so set updates and
 * downloads do not interleave. getDriver returns a driver instance without registering it, while
 * the three-argument loadDriver also registers it with DriverManager.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Set;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.database.DriverShim;
import private_.com.amazonaws.services.datapipeline.redshift.RandomId;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class JdbcDriverInitializer {
	private static Logger logger = Logger.getLogger(JdbcDriverInitializer.class);
	/**
	 * Shared by both loadDriver overloads and isLoaded. A name is added only after a successful
	 * load, so a failed class can be tried again later.
	 */
	public static Set<String> loadedDrivers = Sets.newHashSet();

	/**
	 * Loading the class runs its static initializer, through which JDBC drivers register
	 * themselves. Errors are logged and swallowed, so callers learn of them only when connecting.
	 */
	public static synchronized void loadDriver(String className) {
		if (!loadedDrivers.contains(className)) {
			try {
				Class.forName(className);
				loadedDrivers.add(className);
			} catch (Exception e) {
				logger.error("Error loading Driver:" + ExceptionUtils.getFullStackTrace(e));
			}
		}
	}
	
	public static synchronized boolean isLoaded(String driverClass) {
		return loadedDrivers.contains(driverClass);
	}
	
	/**
	 * Loads a driver from a jar and registers it with the DriverManager.
	 * Returns false if the driver is already loaded or could not be loaded.
	 */
	public static synchronized boolean loadDriver(String driverClass, String driverJarUri, S3Helper s3Helper) {
		if (!loadedDrivers.contains(driverClass)) {
			try {
				Driver driver = getDriver(driverClass, driverJarUri, s3Helper);
				DriverManager.registerDriver(new DriverShim(driver));
				loadedDrivers.add(driverClass);
				return true;
			} catch (Exception e) {
				logger.error("Error loading Driver " + driverClass + "  from  " + driverJarUri);
				logger.error(ExceptionUtils.getFullStackTrace(e));
			}
		}
		return false;
	}

	/**
	 * Load the driver from the jar, and then return it.
	 */
	public static synchronized Driver getDriver(String driverClass, String driverJarUri, S3Helper s3Helper) {

		// Makes three attempts, each downloading the jar afresh under a new random name and
		// sleeping 5 s after any failure, the last one included. A total failure therefore costs
		// about 15 s of sleep before the RuntimeException.
		int tries = 3;
		while (tries > 0) {
			URLClassLoader urlClassLoader = null;
			try {
				// download the driver jar.
				File jar = getJarFile(driverJarUri, s3Helper);
				// The copy is removed only at JVM exit, since the driver's class loader may still
				// read classes from it while the driver is in use.
				jar.deleteOnExit();
				URL[] classLoaderUrls = new URL[] { jar.toURL() };
				urlClassLoader = new URLClassLoader(classLoaderUrls);
				// On success the class loader stays open because the driver's classes come from
				// it; it is closed only on failure.
				Driver driver = (Driver) Class.forName(driverClass, true, urlClassLoader).newInstance();
				logger.info("Loaded " + driverClass + " from " + driverJarUri);
				return driver;
			} catch (Exception e) {
				logger.error("Error loading Driver" + driverClass + "  from  " + driverJarUri);
				logger.error(ExceptionUtils.getFullStackTrace(e));
				IOUtils.closeQuietly(urlClassLoader);
				tries--;

				try {
					Thread.currentThread().sleep(5000);
				} catch (InterruptedException e2) {
					// The interrupt is kept for the caller, and no more attempts are made.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// Reached after the third failure or after an interrupted wait.
		throw new RuntimeException("Unable to load driver " + driverClass + " from " + driverJarUri);
	}

	/**
	 * Rejects anything S3Path does not accept with a TaskExecutionException. The file goes under
	 * the JVM temp directory, or "/tmp" when java.io.tmpdir is unset or empty, with a random name
	 * so each download gets its own file.
	 */
	private static File getJarFile(String driverJarUri, S3Helper s3Helper) {
		if (!S3Path.isValid(driverJarUri)) {
			throw new TaskExecutionException("Invalid S3 path:" + driverJarUri);
		}

		S3Path s3PathDriverJarUri = new S3Path(driverJarUri);
		File jar;
		String tempDirName = Strings.isNullOrEmpty(System.getProperty("java.io.tmpdir")) ? "/tmp" : System
				.getProperty("java.io.tmpdir");
		File tempDir = new File(tempDirName);
		jar = s3Helper.downloadFileFromS3(s3PathDriverJarUri, tempDir, new RandomId().toString());
		logger.info("Downloaded jar " + driverJarUri + " to " + jar.getAbsolutePath());
		return jar;
	}
}
