/*
 * Registers a MySQL data node whose properties and behavior all come from SqlDataNode; Guice
 * creates it through the protected constructor.
 */
package amazonaws.datapipeline.connector.mysql;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.SqlDataNode;

import com.google.inject.Inject;

@DataPipelineObject(id = "MySqlDataNode")
public class MySqlDataNode extends SqlDataNode {
  @Inject
  protected MySqlDataNode() {}
}
