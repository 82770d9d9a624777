/*
 * Enumerates the five format kinds; Custom and RegEx keep their mixed-case names.
 */
package private_.com.amazonaws.services.datapipeline.type;

/**
 * The kinds of data format a data node can declare.
 */
public enum DataFormatType {
    CSV, TSV, Custom, RegEx, DynamoDB
}
