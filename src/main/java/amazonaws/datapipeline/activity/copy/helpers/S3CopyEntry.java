/*
 * Holds one planned S3 copy: the source object, the destination object and the encryption type the
 * destination should get. The constructor sets the package-visible fields once.
 */
package amazonaws.datapipeline.activity.copy.helpers;

import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;

public class S3CopyEntry {
    S3Path inputFile;            // The input file
    S3Path outputFile;         // The output file
    S3EncryptionType outputFileS3EncryptionType;

    public S3CopyEntry(S3Path inputFile, S3Path outputFile, S3EncryptionType outputFileS3EncryptionType) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.outputFileS3EncryptionType = outputFileS3EncryptionType;
    }
}
