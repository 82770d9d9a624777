package amazonaws.datapipeline.logpusher;

/**
 * Keeps track of successfully pushed files
 */
public class FileSet {

  /**
   * Holds state only; no behaviour is defined here.
   */
  String pattern;
  String lastPushedFile;
  Long lastPushedLocation;
  

}
