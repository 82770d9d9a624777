/*
 * build, setProperty and toValue call one another in a loop. When a field is a reference, toValue
 * looks the referenced object up in the cache and calls build again, so the objects it refers to
 * are built depth first. Each reference is built anew, so two fields naming the same id get
 * separate instances. Failures are wrapped with the property name and object id, except a missing
 * implementation, which travels up unchanged.
 */
package amazonaws.datapipeline.objects;

import amazonaws.datapipeline.connector.AbstractDataNode;
import amazonaws.datapipeline.connector.Property;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;

import org.joda.time.Period;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Builds a pipeline object into the class registered (by PluginModule) for its "type" field. The
 * instance comes from the task's injector, so its @Inject members are filled; then every
 * @Property field, in the class and its superclasses, takes the object's fields of the same key:
 * a string value is converted to the field's type, a reference value is built from the
 * referenced object. A List field takes every value of the key, any other field exactly one.
 */
public class ObjectBuilder {

    private final Injector injector;
    private final ObjectCache objectCache;
    private final Map<String, Class<?>> types;

    @Inject
    ObjectBuilder(Injector injector, ObjectCache objectCache, Map<String, Class<?>> types) {
        this.injector = injector;
        this.objectCache = objectCache;
        this.types = types;
    }

    public <T> T build(PipelineObject object, Class<T> type) {
        String typeName = null;
        // The loop does not stop at the first match, so if an object has several type fields the
        // last one wins.
        for (Field field : object.getFields()) {
            if (field.getKey().equals("type")) {
                typeName = field.getStringValue();
            }
        }
        // A missing type name and an unregistered one end in the same exception.
        Class<?> implementation = typeName == null ? null : types.get(typeName);
        if (implementation == null) {
            throw new ObjectImplementationNotFoundException("No implementation found for type " + typeName
                    + " of object " + object.getId());
        }

        // getInstance runs constructor and member injection first, so injected members are already
        // filled when the properties below are set.
        Object instance = injector.getInstance(implementation);
        // Walks up to Object so that inherited @Property fields, such as AbstractTask's
        // retryDelay, are filled too.
        for (Class<?> c = implementation; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field property : c.getDeclaredFields()) {
                if (property.isAnnotationPresent(Property.class)) {
                    setProperty(instance, property, object);
                }
            }
        }
        // The name comes from the object itself rather than from a field, since neither name field
        // carries @Property.
        if (instance instanceof AbstractTask) {
            ((AbstractTask) instance).setName(object.getName());
        } else if (instance instanceof AbstractDataNode) {
            ((AbstractDataNode) instance).setName(object.getName());
        }
        // cast throws ClassCastException when the registered class is not of the type the caller
        // asked for.
        return type.cast(instance);
    }

    private void setProperty(Object instance, java.lang.reflect.Field property, PipelineObject object) {
        // For a List field the element type is read from the generic declaration, so List<S3Path>
        // gives S3Path. Such a field must therefore be declared with a type argument.
        boolean isList = List.class.isAssignableFrom(property.getType());
        Class<?> valueType = isList
                ? (Class<?>) ((ParameterizedType) property.getGenericType()).getActualTypeArguments()[0]
                : property.getType();

        List<Object> values = Lists.newArrayList();
        try {
            for (Field field : object.getFields()) {
                if (field.getKey().equals(property.getName())) {
                    values.add(toValue(field, valueType));
                }
            }
            // A key the object lacks leaves the field at its initial value, which is how defaults
            // survive.
            if (values.isEmpty()) {
                return;
            }
            // This check runs after every value has been converted, so a conversion error is
            // reported before a duplicate key is.
            if (!isList && values.size() > 1) {
                throw new IllegalStateException("More than one value for " + property.getName());
            }
            // setAccessible lets private and protected fields be set from outside their class.
            property.setAccessible(true);
            property.set(instance, isList ? values : values.get(0));
        } catch (ObjectImplementationNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set " + property.getName() + " of object " + object.getId()
                    + ": " + e.getMessage(), e);
        }
    }

    private Object toValue(Field field, Class<?> valueType) throws Exception {
        // A reference takes precedence over a string value in the same field.
        if (field.getRefValue() != null) {
            PipelineObject referenced = objectCache.get(field.getRefValue());
            if (referenced == null) {
                throw new IllegalStateException("Object not passed for id: " + field.getRefValue());
            }
            // The referenced object is built as the field's declared type, or as the list element
            // type, so it must be registered as a class of that type.
            return build(referenced, valueType);
        }
        String value = field.getStringValue();
        if (valueType == String.class) {
            return value;
        } else if (valueType == Integer.class) {
            // trim lets a value such as " 5 " parse; a non-numeric value throws, and setProperty
            // wraps the exception.
            return Integer.valueOf(value.trim());
        } else if (valueType == Double.class) {
            return Double.valueOf(value.trim());
        } else if (valueType == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" reads as
            // false.
            return Boolean.valueOf(value.trim());
        } else if (valueType == Period.class) {
            // Periods are written in ISO form, e.g. "PT15M".
            return Period.parse(value.trim());
        }
        // S3Path, AwsRegion and the like are made from their string form.
        return valueType.getConstructor(String.class).newInstance(value);
    }
}
