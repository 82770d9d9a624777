/*
 * Tests how LogUtils finds a task's log folder: a pipelineLogUri field joined with a root made of
 * pipeline id and attempt id. The helpers build task t1 of pipeline df-1, with attempt id @a_1 and
 * its objects kept in argument order.
 */
package private_.com.amazonaws.services.datapipeline.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.collect.Lists;

public class LogUtilsTest {

    private static PipelineObject object(String id, Field... fields) {
        return new PipelineObject().withId(id).withName(id).withFields(Lists.newArrayList(fields));
    }

    private static TaskObject task(PipelineObject... objects) {
        Map<String, PipelineObject> map = new LinkedHashMap<String, PipelineObject>();
        for (PipelineObject object : objects) {
            map.put(object.getId(), object);
        }
        return new TaskObject().withTaskId("t1").withPipelineId("df-1").withAttemptId("@a_1").withObjects(map);
    }

    private static Field logUri(String uri) {
        return new Field().withKey("pipelineLogUri").withStringValue(uri);
    }

    @Test
    public void logPathIsTheAttemptRootUnderThePipelineLogUri() {
        TaskObject task = task(object("Default", logUri("s3://other/logs")), object("@a_1", logUri("s3://bucket/logs/")));
        assertEquals("df-1/@a_1", LogUtils.getAttemptLogRoot(task));
        assertEquals(new S3Path("s3://bucket/logs/df-1/@a_1"), LogUtils.getLogPath(task));

        // an attempt without the field takes it from another object of the task
        task = task(object("@a_1"), object("Default", logUri("s3://other/logs")));
        assertEquals(new S3Path("s3://other/logs/df-1/@a_1"), LogUtils.getLogPath(task));
    }

    @Test
    public void noLogPathWithoutAnS3LogUri() {
        assertNull(LogUtils.getLogPath(task(object("@a_1"))));
        assertNull(LogUtils.getLogPath(task(object("@a_1", logUri("/var/log")))));
    }
}
