/*
 * Produces an ActivatePipelineResult for a JSON response without reading anything from the
 * context, so each call returns a new empty result; getInstance creates one shared unmarshaller on
 * first use and reuses it afterwards.
 */
package private_.com.amazonaws.services.datapipeline.model.transform;

import private_.com.amazonaws.services.datapipeline.model.ActivatePipelineResult;
import private_.com.amazonaws.transform.JsonUnmarshallerContext;
import private_.com.amazonaws.transform.Unmarshaller;

/**
 * ActivatePipelineResult JSON Unmarshaller
 */
public class ActivatePipelineResultJsonUnmarshaller implements
                       Unmarshaller<ActivatePipelineResult, JsonUnmarshallerContext> {


    /**
     * The context is ignored, so no JSON tokens are consumed.
     */
    public ActivatePipelineResult unmarshall(final JsonUnmarshallerContext context) throws Exception{
        return new ActivatePipelineResult();
    }
    
    private static ActivatePipelineResultJsonUnmarshaller instance;

    public static ActivatePipelineResultJsonUnmarshaller getInstance() {
        // The instance is built lazily on the first call, then returned unchanged.
        if (instance == null) instance = new ActivatePipelineResultJsonUnmarshaller();
        return instance;
    }
}
