/*
 * Guice binding qualifier, kept at runtime, that tells DefaultS3Client bindings apart at fields,
 * parameters and methods.
 */
package amazonaws.datapipeline.taskrunner.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.inject.BindingAnnotation;

@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultS3Client {
}
