/*
 * Read-only format described by an input regular expression and an output format string, both
 * injected properties with setters. It has no separators, and getRecordFormat throws
 * unconditionally, so the format can describe data but never yields a writer.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import com.google.common.base.Objects;
import com.google.inject.Inject;

@DataPipelineObject(id = "RegEx")
public class RegEx extends AbstractDataFormat {
    @Property
    private String inputRegEx;

    @Property
    private String outputFormat;

    @Inject
    public RegEx() {
    }

    public String getInputRegEx() {
        return this.inputRegEx;
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    @Override
    public boolean isSameAs(AbstractDataFormat other) {
        // Raw fields are compared with Objects.equal, so two unset values match, and there are no
        // defaults to fill in.
        if (super.isSameAs(other)) {
            RegEx otherRegExFormat = (RegEx) other;
            return Objects.equal(this.inputRegEx, otherRegExFormat.getInputRegEx()) &&
                   Objects.equal(this.outputFormat, otherRegExFormat.getOutputFormat());
        } else {
            return false;
        }
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.RegEx;
    }

    public void setInputRegEx(String inputRegEx) {
        this.inputRegEx = inputRegEx;
    }

    @Override
    public RecordFormat getRecordFormat(boolean isGzipCompressed) {
        // This always throws; writer code must not be handed a RegEx format.
        throw new RuntimeException("This format cannot be written to");
    }

    @Override
    public String getColumnSeparator() {
        return null;
    }

    @Override
    public String getRecordSeparator() {
        return null;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }
}
