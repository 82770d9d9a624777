// Stand-in for the cloud SDK's S3 transfer manager: an upload puts the request's file through the
// given client and a download writes the object's content to a local file. The work is done when
// the transfer is started; a failure is kept and thrown by waitForCompletion.
package private_.com.amazonaws.services.s3.transfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.model.GetObjectRequest;
import private_.com.amazonaws.services.s3.model.PutObjectRequest;

public class TransferManager {
    private final AmazonS3 s3;

    public TransferManager(AmazonS3 s3) {
        this.s3 = s3;
    }

    public Upload upload(PutObjectRequest request) {
        try {
            // Always one put, however large the file; the SDK's manager switches to a multipart
            // upload above a size threshold.
            s3.putObject(request);
            return new Upload(null);
        } catch (RuntimeException e) {
            return new Upload(e);
        }
    }

    public Download download(GetObjectRequest request, File file) {
        try (InputStream in = s3.getObject(request).getObjectContent()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new Download(null);
        } catch (IOException e) {
            return new Download(new AmazonClientException("Unable to store " + request.getKey() + " in " + file, e));
        } catch (RuntimeException e) {
            return new Download(e);
        }
    }
}
