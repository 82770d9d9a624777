/*
 * Holds the settings of a Redshift table as a pipeline data node: database, schema, table name,
 * create-table SQL and primary keys, filled by the object mapper or the setters. Connections,
 * connectors and the exists precondition are not provided and throw UnsupportedOperationException.
 * Primary keys are handed out in lowercase through a lazily built view, which setPrimaryKeys
 * discards.
 */
package amazonaws.datapipeline.connector.redshift;

import amazonaws.datapipeline.connector.AbstractDataNode;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.database.Database;

import java.sql.Connection;
import java.util.List;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

@DataPipelineObject(id = "RedshiftDataNode")
public class RedshiftDataNode extends AbstractDataNode {
  @Property
  Database database;
  @Property
  String tableName;
  @Property
  String schemaName;
  @Property
  String createTableSql;
  @Property
  List<String> primaryKeys;
  /**
   * Cache for getPrimaryKeys. Null means it must be rebuilt from primaryKeys.
   */
  List<String> lowerCasedPrimaryKeys; // primary keys in lowercase, so they match without
                                      // case sensitivity

  public Connection getConnection() {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public InputConnector getInputConnector() {
    throw new UnsupportedOperationException(
        "Input connectors are not yet supported for RedshiftDataNode");
  }

  @Override
  public OutputConnector getOutputConnector() {
    throw new UnsupportedOperationException(
        "Output connectors are not yet supported for RedshiftDataNode");
  }

  @Override
  public boolean exists() {
    throw new UnsupportedOperationException(
        "Exists precondition is not yet supported for RedshiftDataNode");
  }

  public Database getDatabase() {
    return database;
  }

  public void setDatabase(Database database) {
    this.database = database;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getCreateTableSql() {
    return createTableSql;
  }

  public void setCreateTableSql(String createTableSql) {
    this.createTableSql = createTableSql;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  public List<String> getPrimaryKeys() {
    // When primaryKeys is null the result is null. Otherwise the view is built once and cached
    // until setPrimaryKeys.
    if (this.lowerCasedPrimaryKeys == null && this.primaryKeys != null) {
      // Lists.transform returns a live view that lowercases on each access, so in-place changes to
      // primaryKeys show through. For example, ["Id", "OrderDate"] reads as ["id", "orderdate"].
      this.lowerCasedPrimaryKeys = Lists.transform(this.primaryKeys, new Function<String,
          String>() {
        @Override
        public String apply(String value) {
          return value.toLowerCase();
        }
      });
    }
    return this.lowerCasedPrimaryKeys;
  }

  public void setPrimaryKeys(List<String> primaryKeys) {
    this.primaryKeys = primaryKeys;
    // Drops the cached view so the next getPrimaryKeys wraps the new list.
    this.lowerCasedPrimaryKeys = null;
  }
}
