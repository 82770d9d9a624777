package private_.com.amazonaws.services.datapipeline.type;

/**
 * The type of a column.
 */
public interface DataType {
}
