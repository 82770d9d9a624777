/*
 * Kept at run time and allowed only on types; the id is the name of the pipeline object type.
 */
package amazonaws.datapipeline.connector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the pipeline object type a class implements, e.g. "S3DataNode".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataPipelineObject {
    String id();
}
