/*
 * Input stream with no bytes: every single-byte read reports end of stream.
 */
package amazonaws.datapipeline.connector.s3;

import java.io.IOException;
import java.io.InputStream;

public class EmptyInputStream extends InputStream {
  @Override
  public int read() throws IOException {
    return -1;
  }
}
