/*
 * Maps a JSON response to a DeactivatePipelineResult by returning a fresh, empty result and never
 * touching the context; getInstance lazily creates a single unmarshaller that later callers share.
 */
package private_.com.amazonaws.services.datapipeline.model.transform;

import private_.com.amazonaws.services.datapipeline.model.DeactivatePipelineResult;
import private_.com.amazonaws.transform.JsonUnmarshallerContext;
import private_.com.amazonaws.transform.Unmarshaller;

/**
 * DeactivatePipelineResult JSON Unmarshaller
 */
public class DeactivatePipelineResultJsonUnmarshaller implements
                       Unmarshaller<DeactivatePipelineResult, JsonUnmarshallerContext> {


    /**
     * Nothing is read from the context, so the response body leaves no fields set.
     */
    public DeactivatePipelineResult unmarshall(final JsonUnmarshallerContext context) throws Exception{
        return new DeactivatePipelineResult();
    }
    
    private static DeactivatePipelineResultJsonUnmarshaller instance;

    public static DeactivatePipelineResultJsonUnmarshaller getInstance() {
        // Created on the first request; later calls return the same object.
        if (instance == null) instance = new DeactivatePipelineResultJsonUnmarshaller();
        return instance;
    }
}
