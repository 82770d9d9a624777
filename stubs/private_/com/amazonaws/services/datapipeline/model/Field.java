// Stand-in for the pipeline service's object field: a key with a string value or a reference to another object's id.
package private_.com.amazonaws.services.datapipeline.model;

public class Field {
    private String key;
    private String stringValue;
    private String refValue;

    public String getKey() { return key; }
    public String getStringValue() { return stringValue; }
    public String getRefValue() { return refValue; }

    public Field withKey(String key) { this.key = key; return this; }
    public Field withStringValue(String stringValue) { this.stringValue = stringValue; return this; }
    public Field withRefValue(String refValue) { this.refValue = refValue; return this; }
}
