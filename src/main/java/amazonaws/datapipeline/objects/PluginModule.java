/*
 * Turns a fixed list of classes into an immutable map from type id to class and binds it as
 * Map<String, Class<?>>. ObjectBuilder receives that map through constructor injection. A new
 * pipeline object type is supported only once its class is added to the list, and that class must
 * carry the @DataPipelineObject annotation or configure fails.
 */
package amazonaws.datapipeline.objects;

import amazonaws.datapipeline.activity.RedshiftCopyActivity;
import amazonaws.datapipeline.cluster.EmrCluster;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.cloudsearch.CloudSearchDataNode;
import amazonaws.datapipeline.connector.dataformat.CSV;
import amazonaws.datapipeline.connector.dataformat.Custom;
import amazonaws.datapipeline.connector.dataformat.DynamoDBDataFormat;
import amazonaws.datapipeline.connector.dataformat.DynamoDBExportDataFormat;
import amazonaws.datapipeline.connector.dataformat.RegEx;
import amazonaws.datapipeline.connector.dataformat.TSV;
import amazonaws.datapipeline.connector.dynamo.DynamoDBDataNode;
import amazonaws.datapipeline.connector.mysql.MySqlDataNode;
import amazonaws.datapipeline.connector.redshift.RedshiftDataNode;
import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.database.JdbcDatabase;
import amazonaws.datapipeline.database.RdsDatabase;
import amazonaws.datapipeline.database.RedshiftDatabase;
import amazonaws.datapipeline.preconditions.Exists;
import amazonaws.datapipeline.preconditions.RdsSqlPrecondition;
import amazonaws.datapipeline.preconditions.ShellCommandPrecondition;

import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;

/**
 * Registers each pipeline object class under the id of its @DataPipelineObject annotation; the
 * ObjectBuilder picks the class by an object's "type" field.
 */
public class PluginModule extends AbstractModule {

    private static final Class<?>[] OBJECTS = {
        ShellCommandPrecondition.class, Exists.class, RdsSqlPrecondition.class,
        RedshiftCopyActivity.class,
        S3DataNode.class, DynamoDBDataNode.class, RedshiftDataNode.class, MySqlDataNode.class,
        CloudSearchDataNode.class,
        CSV.class, TSV.class, Custom.class, RegEx.class,
        DynamoDBDataFormat.class, DynamoDBExportDataFormat.class,
        JdbcDatabase.class, RdsDatabase.class, RedshiftDatabase.class,
        EmrCluster.class
    };

    @Override
    protected void configure() {
        ImmutableMap.Builder<String, Class<?>> types = ImmutableMap.builder();
        for (Class<?> object : OBJECTS) {
            // A class without the annotation makes getAnnotation return null, and configure then
            // throws NullPointerException. Two classes with the same id make ImmutableMap's
            // build() throw IllegalArgumentException.
            types.put(object.getAnnotation(DataPipelineObject.class).id(), object);
        }
        // The anonymous TypeLiteral subclass keeps the generic type, so the binding matches the
        // exact Map<String, Class<?>> parameter of ObjectBuilder's constructor.
        bind(new TypeLiteral<Map<String, Class<?>>>() {}).toInstance(types.build());
    }
}
