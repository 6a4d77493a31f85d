/*
 * Stand-in for a phone's media player (see Manager): plays nothing and keeps the states and the
 * loop count that JSR-135 defines. It stays started until it is stopped.
 */
package javax.microedition.media;

final class SilentPlayer implements Player {

    private final String contentType;
    private int state = UNREALIZED;
    private int loopCount = 1;

    SilentPlayer(String contentType) {
        this.contentType = contentType;
    }

    public void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        checkOpen();
        return 0;
    }

    /**
     * Answers 0 even when closed, where JSR-135 throws IllegalStateException.
     */
    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkOpen();
        return contentType;
    }

    public void setLoopCount(int count) {
        checkOpen();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        loopCount = count;
    }

    /**
     * The listener is dropped, so it never gets events such as STARTED or END_OF_MEDIA, unlike
     * JSR-135, which delivers them.
     */
    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String controlType) {
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }
}
