// Stand-in for the cloud SDK's key-value table client interface; the runner calls none of its operations.
package private_.com.amazonaws.services.dynamodbv2;

public interface AmazonDynamoDB {
}
