// Stand-in for the cloud SDK's key-value table client; the runner only builds it and sets its region.
package private_.com.amazonaws.services.dynamodbv2;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;

public class AmazonDynamoDBClient implements AmazonDynamoDB {

    /**
     * Credentials and configuration are ignored here, unlike the SDK.
     */
    public AmazonDynamoDBClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
    }

    /** The stand-in answers the same in every region. */
    public void setRegion(Region region) {
    }
}
