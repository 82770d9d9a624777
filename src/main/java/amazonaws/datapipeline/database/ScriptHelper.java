/*
 * Returns a script's text, given either inline or as an S3 location, and requires exactly one of
 * the two.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import com.google.inject.Inject;

public class ScriptHelper {
	@Inject
	@DefaultS3Helper
	S3Helper s3Helper;
	
        public String getScriptContents(String script, String scriptUri) {
                // An empty inline script still counts as given, since only null is tested; passing
                // both throws.
                if (script != null) {
                        if (scriptUri != null) {
                                throw new RuntimeException("One may not pass both a script and scriptUrl");
                        }

                        return script;
                }
		if (scriptUri != null) {
			// The S3 read is passed a limit of 10 * 1024 * 1024, that is 10,485,760.
			return s3Helper.getFileContents(scriptUri, 10 * 1024 * 1024);
		}

                throw new RuntimeException("Either script or scriptUrl must be defined");
        }
}
