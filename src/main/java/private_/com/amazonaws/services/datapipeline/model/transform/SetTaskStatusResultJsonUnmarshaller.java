/*
 * Yields a new, empty SetTaskStatusResult for each JSON response and leaves the context unread;
 * getInstance builds one shared unmarshaller the first time it is asked.
 */
package private_.com.amazonaws.services.datapipeline.model.transform;

import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusResult;
import private_.com.amazonaws.transform.JsonUnmarshallerContext;
import private_.com.amazonaws.transform.Unmarshaller;

/**
 * SetTaskStatusResult JSON Unmarshaller
 */
public class SetTaskStatusResultJsonUnmarshaller implements
                       Unmarshaller<SetTaskStatusResult, JsonUnmarshallerContext> {


    /**
     * The context is not consulted, so the result always carries no data.
     */
    public SetTaskStatusResult unmarshall(final JsonUnmarshallerContext context) throws Exception{
        return new SetTaskStatusResult();
    }
    
    private static SetTaskStatusResultJsonUnmarshaller instance;

    public static SetTaskStatusResultJsonUnmarshaller getInstance() {
        // Built once on demand and reused after that.
        if (instance == null) instance = new SetTaskStatusResultJsonUnmarshaller();
        return instance;
    }
}
