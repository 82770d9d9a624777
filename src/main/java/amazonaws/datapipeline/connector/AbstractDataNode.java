/*
 * Gives every data node a name and the credentials provider used to reach its data, either
 * injected or passed to the second constructor. close does nothing here, so a subclass that holds
 * resources must override it.
 */
package amazonaws.datapipeline.connector;

import amazonaws.datapipeline.taskrunner.constants.DataPipelineCredentials;

import java.io.Closeable;

import private_.com.amazonaws.auth.AWSCredentialsProvider;
import com.google.inject.Inject;

/**
 * Base of the data nodes: name and credentials. Closing a node releases nothing.
 */
public abstract class AbstractDataNode implements DataNode, Closeable {
    private String name;

    /**
     * Optional, so the injector can still build the node when no credentials provider is bound;
     * the field then stays null.
     */
    @Inject(optional = true)
    @DataPipelineCredentials
    private AWSCredentialsProvider credentialsProvider;

    protected AbstractDataNode() {
    }

    protected AbstractDataNode(String name, AWSCredentialsProvider credentialsProvider,
                               DataInterval interval) {
        this.name = name;
        this.credentialsProvider = credentialsProvider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    @Override
    public void close() {
    }
}
