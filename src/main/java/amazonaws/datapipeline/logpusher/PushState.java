/*
 * A mutable record whose fields are package-private so the pusher updates them in place;
 * pushedLength starts at zero for a new file.
 */
package amazonaws.datapipeline.logpusher;

/**
 * How much of one local file has been pushed to S3.
 */
public class PushState {

    // absolute path of the file
    String fileName;
    // bytes of the file pushed so far
    long pushedLength;

    public PushState(String fileName) {
        this.fileName = fileName;
    }
}
