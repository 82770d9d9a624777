/*
 * Wraps a type's declaration text as a DataType, comparing, hashing and printing it by that text
 * alone.
 */
package private_.com.amazonaws.services.datapipeline.type;

/**
 * A column type given by its declaration text, e.g. "INT" or "MAP<STRING, STRING>". Two types
 * are equal when their texts are.
 */
public class CustomType implements DataType {
    private final String declaration;

    public CustomType(String declaration) {
        this.declaration = declaration;
    }

    @Override
    public boolean equals(Object obj) {
        // Case matters, so "INT" and "int" are different types, and any DataType that is not a
        // CustomType is unequal.
        return obj instanceof CustomType && declaration.equals(((CustomType) obj).declaration);
    }

    @Override
    public int hashCode() {
        return declaration.hashCode();
    }

    @Override
    public String toString() {
        return declaration;
    }
}
