package amazonaws.datapipeline.connector.helpers;

import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.OutputConnector;

import java.io.Closeable;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;

public class ConnectorHelper {
  private static Logger logger = Logger.getLogger(
      ConnectorHelper.class);

  /**
   * Do the cleanup with all connectors.
   * If any connector throws the exception closing it then throws it at the end only.
   *
   * @param output         array of Output connector to close
   * @param input          input connector array to close
   * @param throwException should the exception be thrown
   */
  public void closeAll(OutputConnector[] output, InputConnector[] input, boolean
      throwException) {
    // Each close receives the exception gathered so far, so a failure in one connector does not
    // stop the rest from being closed.
    Exception e = null;

    // Output connectors are closed before input connectors.
    for (OutputConnector connect : output) {
      e = Exceptions.closeReturnException(connect, e);
    }

    for (InputConnector connect : input) {
      e = Exceptions.closeReturnException(connect, e);
    }

    // When throwException is false, every close failure is dropped.
    if (throwException) {
      Exceptions.throwRuntimeExceptionIfNotNull(e);
    }
  }

  /**
   * Closes the given {@link Closeable}s tracking a stored exception that is thrown at the end.
   * @param closeables Closeables to close.
   */
  public void closeAll(Closeable... closeables) {
    Exception e = null;

    for (Closeable closeable : closeables) {
      e = Exceptions.closeReturnException(closeable, e);
    }

    // Unlike the connector overload, this one always rethrows a gathered failure.
    Exceptions.throwRuntimeExceptionIfNotNull(e);
  }
}
