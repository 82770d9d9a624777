/*
 * Describes a DynamoDB table as a pipeline data node. The object mapper fills the table name, data
 * format, read and write throughput percentages and region, and callers read them back through the
 * getters. The region falls back to the injected service region and is normalized through
 * AwsRegion. Connectors and the exists precondition are not provided: each of those three methods
 * throws UnsupportedOperationException, so the node only holds table settings.
 */
package amazonaws.datapipeline.connector.dynamo;

import amazonaws.datapipeline.connector.AbstractDataNode;
import amazonaws.datapipeline.connector.DataInterval;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.connector.dataformat.AbstractDataFormat;
import amazonaws.datapipeline.connector.s3.S3OutputConnector;
import amazonaws.datapipeline.taskrunner.constants.ServiceRegion;

import private_.com.amazonaws.services.datapipeline.common.AwsRegion;
import com.google.inject.Inject;

@DataPipelineObject(id = "DynamoDBDataNode")
public class DynamoDBDataNode extends AbstractDataNode {
  @Property
  private String tableName;
  @Property
  private AbstractDataFormat dataFormat;
  @Property
  private Double readThroughputPercent;
  @Property
  private Double writeThroughputPercent;
  @Property
  private String region;

  /**
   * Filled only by Guice field injection. An instance built with the three-argument constructor
   * and never injected keeps it null.
   */
  @Inject
  @ServiceRegion
  private String serviceRegion;

  @Inject
  public DynamoDBDataNode() {
    super();
  }

  /**
   * Builds a node outside injection and passes null for the first two superclass arguments. A null
   * region here defers to serviceRegion in getRegion.
   */
  public DynamoDBDataNode(String tableName, DataInterval interval, String region) {
    super(null, null, interval);
    this.tableName = tableName;
    this.region = region;
  }

  public String getTableName() {
    return tableName;
  }

  public Double getReadThroughputPercent() {
    return readThroughputPercent;
  }

  public Double getWriteThroughputPercent() {
    return writeThroughputPercent;
  }

  public AbstractDataFormat getDataFormat() {
    return dataFormat;
  }

  public String getRegion() {
    // The fallback is written back to the field, so later calls reuse it until setRegion replaces
    // it.
    if (region == null) {
      region = this.serviceRegion;
    }
    // Returns the name that AwsRegion derives from the stored string, not the raw property value.
    return new AwsRegion(region).getRegionName();
  }

  @Override
  public InputConnector getInputConnector() {
    throw new UnsupportedOperationException(
        "Input connectors are not yet supported for DynamoDBDataNode");
  }

  @Override
  public S3OutputConnector getOutputConnector() {
    throw new UnsupportedOperationException(
        "Output connectors are not yet supported for DynamoDBDataNode");
  }

  @Override
  public boolean exists() {
    throw new UnsupportedOperationException(
        "Exists precondition is not supported for this data node");
  }

  public void setDataFormat(AbstractDataFormat dataFormat) {
    this.dataFormat = dataFormat;
  }

  /**
   * Sets both throughput percentages in one call. A null for either leaves that percentage unset.
   */
  public void setThroughPuts(Double read, Double write) {
    this.readThroughputPercent = read;
    this.writeThroughputPercent = write;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setReadThroughputPercent(Double readThroughputPercent) {
    this.readThroughputPercent = readThroughputPercent;
  }

  public void setWriteThroughputPercent(Double writeThroughputPercent) {
    this.writeThroughputPercent = writeThroughputPercent;
  }

  public void setRegion(String region) {
    this.region = region;
  }
}
