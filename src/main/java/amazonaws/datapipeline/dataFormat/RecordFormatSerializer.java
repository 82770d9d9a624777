/*
 * Converts a RecordFormat to and from Gson JSON; the byte codes are written as numbers and
 * formatType as its enum name.
 */
package amazonaws.datapipeline.dataFormat;

import com.google.gson.GsonBuilder;

public class RecordFormatSerializer {

    public static String serialize(RecordFormat recordFormat) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(recordFormat);
    }

    public static RecordFormat deserialize(String recordFormat) {
        return new GsonBuilder().disableHtmlEscaping().create().fromJson(recordFormat, RecordFormat.class);
    }
}
