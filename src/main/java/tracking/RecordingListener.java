/*
 * Implemented by trace sources so that recording can start and stop them.
 */
package tracking;

/**
 * Started and stopped together with recording.
 */
public interface RecordingListener {
    void start();

    void stop();
}
