/*
 * A concurrent map that put fills and ObjectBuilder reads when it resolves references. put merges,
 * so an id given again replaces the earlier object while other ids stay.
 */
package amazonaws.datapipeline.objects;

import java.util.Map;

import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import com.google.common.collect.Maps;

/**
 * The pipeline objects of one task by id, so that references between them can be resolved.
 */
public class ObjectCache {

    private final Map<String, PipelineObject> objects = Maps.newConcurrentMap();

    public void put(Map<String, PipelineObject> objects) {
        this.objects.putAll(objects);
    }

    /**
     * Returns null for an id that was never put.
     */
    public PipelineObject get(String id) {
        return objects.get(id);
    }
}
