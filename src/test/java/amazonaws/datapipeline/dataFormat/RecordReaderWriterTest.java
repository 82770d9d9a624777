/*
 * Tests the readers and writers that RecordReaderFactory and RecordWriterFactory make for CSV, TSV
 * and custom formats, mostly by writing records to text and reading them back. readAll drains a
 * reader until readRecord returns null and turns every field into a UTF-8 string. writeAll builds
 * GenericRecords from string arrays, with a null string standing for a null field, and returns all
 * the text written. The gzip test goes through the Hadoop reader and writer on a real file
 * instead.
 */
package amazonaws.datapipeline.dataFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.connector.ByteArray;
import amazonaws.datapipeline.connector.GenericRecord;
import amazonaws.datapipeline.connector.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

public class RecordReaderWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * readRecord returning null marks the end of input; parse errors come out of readRecord as
     * runtime exceptions, which the rejection test relies on.
     */
    private static List<List<String>> readAll(RecordFormat format, String text) throws Exception {
        RecordReader reader = new RecordReaderFactory(format)
                .create(new ByteArrayInputStream(text.getBytes(Charsets.UTF_8)));
        List<List<String>> records = Lists.newArrayList();
        Record record;
        while ((record = reader.readRecord()) != null) {
            records.add(strings(record));
        }
        reader.close();
        return records;
    }

    private static List<String> strings(Record record) {
        List<String> values = Lists.newArrayList();
        for (ByteArray value : record.getFieldValues()) {
            values.add(new String(value.getBytes(), Charsets.UTF_8));
        }
        return values;
    }

    /**
     * Each array is one record; the writer is closed before the buffer is read so everything
     * written is flushed.
     */
    private static String writeAll(RecordFormat format, String[]... records) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordWriter writer = new RecordWriterFactory(format).create(out);
        for (String[] fields : records) {
            GenericRecord record = new GenericRecord();
            for (String field : fields) {
                // a null string stands for a null field
                record.addField(null, field == null ? null : field.getBytes(Charsets.UTF_8));
            }
            writer.writeRecord(record);
        }
        writer.close();
        return new String(out.toByteArray(), Charsets.UTF_8);
    }

    @Test
    public void csvReadsQuotedFieldsEmptyFieldsAndCrLf() throws Exception {
        // Trace: the first record's quoted field holds a comma, doubled quotes and a newline, then
        // an empty field comes before CRLF; the bare newline is a record with one empty field;
        // CRLF ends a record and is not part of the last field.
        String text = "a,\"b,\"\"c\"\"\nd\",\r\n\n\"x\",y\r\n1,\"z\"\r\n";
        assertEquals(Arrays.asList(
                Arrays.asList("a", "b,\"c\"\nd", ""),
                Arrays.asList(""),
                Arrays.asList("x", "y"),
                Arrays.asList("1", "z")), readAll(RecordFormat.CSV, text));
        // With backslash as escape, a backslash-quote inside quotes is a literal quote instead of
        // a doubled quote.
        RecordFormat backslash = RecordFormat.CSV.clone().withEscapeCharacter('\\');
        assertEquals(Arrays.asList(Arrays.asList("q\"", "z")), readAll(backslash, "\"q\\\"\",\"z\"\r\n"));
    }

    @Test
    public void csvRejectsUnterminatedLastRecordAndStrayTextAfterQuote() throws Exception {
        // Three inputs that must fail: a last record with no record separator, text right after a
        // closing quote, and a quote still open at end of input.
        for (String text : new String[] {"a,b", "\"a\"b\n", "\"a\n"}) {
            try {
                readAll(RecordFormat.CSV, text);
                fail("parsed " + text);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void csvWriterQuotesOnlyWhatNeedsItAndReadsBack() throws Exception {
        String text = writeAll(RecordFormat.CSV, new String[] {"plain", "a,b", "say \"hi\"", "x\ny"});
        // Only fields holding the separator, a quote or a newline are quoted, and quotes inside
        // them are doubled.
        assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\",\"x\ny\"\n", text);
        assertEquals(Arrays.asList(Arrays.asList("plain", "a,b", "say \"hi\"", "x\ny")),
                readAll(RecordFormat.CSV, text));
    }

    @Test
    public void csvWithOwnSeparatorsAndBackslashEscape() throws Exception {
        RecordFormat format = RecordFormat.CSV.clone().withColumnSeparator('|')
                .withRecordSeparator(';').withEscapeCharacter('\\');
        String text = writeAll(format, new String[] {"a|b", "q\"", "c,d"}, new String[] {"e"});
        // With | and ; as separators, c,d needs no quotes, while a|b is quoted and the quote in q"
        // is escaped with a backslash instead of being doubled.
        assertEquals("\"a|b\"|\"q\\\"\"|c,d;e;", text);
        assertEquals(Arrays.asList(Arrays.asList("a|b", "q\"", "c,d"), Arrays.asList("e")),
                readAll(format, text));
    }

    @Test
    public void csvWriterWritesTheNullMarkerForANullField() throws Exception {
        // A null field is written as backslash-n without quotes, which keeps it apart from an
        // empty field.
        assertEquals("\\n,\"a,b\"\n", writeAll(RecordFormat.CSV, new String[] {null, "a,b"}));
    }

    @Test
    public void tsvEscapesSeparatorsAndEscapeCharacter() throws Exception {
        String text = writeAll(RecordFormat.TSV, new String[] {"a\tb", "c\\d", "e\nf", "\"g\""});
        // TSV never quotes: tab, newline and backslash each get a backslash before them, and
        // double quotes pass unchanged.
        assertEquals("a\\\tb\tc\\\\d\te\\\nf\t\"g\"\n", text);
        assertEquals(Arrays.asList(Arrays.asList("a\tb", "c\\d", "e\nf", "\"g\"")),
                readAll(RecordFormat.TSV, text));
    }

    @Test
    public void tsvReadsTrailingEmptyFieldAndUnterminatedLastRecord() throws Exception {
        // Unlike CSV, TSV accepts a last record with no newline, a tab before the newline gives a
        // trailing empty field, and a lone carriage return stays in the field.
        assertEquals(Arrays.asList(Arrays.asList("a", ""), Arrays.asList("b", "c\r")),
                readAll(RecordFormat.TSV, "a\t\nb\tc\r"));
    }

    @Test
    public void gzipRecordFormatWritesAndReadsCompressedFile() throws Exception {
        RecordFormat format = RecordFormat.CSV.clone();
        // Compression is set on a clone so the shared CSV constant keeps its setting.
        format.setCompressed(true);
        File file = new File(tmp.getRoot(), "out.csv.gz");
        Configuration conf = new Configuration();
        CsvHadoopRecordWriter writer = new CsvHadoopRecordWriter(new Path(file.toURI()), conf, format);
        RecordWritable value = new RecordWritable();
        GenericRecord record = new GenericRecord();
        record.addField("1");
        record.addField("a,b");
        value.setRecord(record);
        writer.write(new LongWritable(0), value);
        // Closing finishes the gzip stream before the file is read back.
        writer.close((org.apache.hadoop.mapred.Reporter) null);

        InputStream raw = new FileInputStream(file);
        // 0x1f 0x8b are the gzip magic bytes, showing the file really is compressed.
        assertEquals(0x1f, raw.read());
        assertEquals(0x8b, raw.read());
        raw.close();

        CsvHadoopRecordReader reader = new CsvHadoopRecordReader(file.toURI(), conf, format);
        LongWritable key = reader.createKey();
        RecordWritable read = reader.createValue();
        assertEquals(true, reader.next(key, read));
        assertEquals(0L, key.get());
        assertEquals(Arrays.asList("1", "a,b"), strings(read.getRecord()));
        assertEquals(false, reader.next(key, read));
        reader.close();
    }

    @Test
    public void emptyLineIsOneEmptyFieldAndZeroFieldRecordIsRefused() throws Exception {
        // A record with one empty field is just a newline, which reads back as one empty field.
        assertEquals("\n", writeAll(RecordFormat.CSV, new String[] {""}));
        try {
            // A record with no fields would be written the same way as one empty field, and the
            // writer throws instead.
            writeAll(RecordFormat.CSV, new String[0]);
            fail();
        } catch (RuntimeException expected) {
        }
        // Empty input gives no record at all rather than one empty record.
        assertNull(new RecordReaderFactory(RecordFormat.TSV).create(new ByteArrayInputStream(new byte[0])).readRecord());
    }
}
