// Stand-in for the pipeline service's pipeline object: id, name and fields.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.ArrayList;
import java.util.List;

public class PipelineObject {
    private String id;
    private String name;
    private List<Field> fields = new ArrayList<Field>();

    public String getId() { return id; }
    public String getName() { return name; }
    public List<Field> getFields() { return fields; }

    public PipelineObject withId(String id) { this.id = id; return this; }
    public PipelineObject withName(String name) { this.name = name; return this; }
    public PipelineObject withFields(List<Field> fields) { this.fields = fields; return this; }

    /**
     * The SDK's toString also lists the fields; this one shows only the id and name.
     */
    @Override
    public String toString() { return "{Id: " + id + ", Name: " + name + "}"; }
}
