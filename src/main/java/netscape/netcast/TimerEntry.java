package netscape.netcast;

/**
 * An entry of NSTimer's list, sorted by time.
 */
class TimerEntry {
    long tm;
    TimerClient client;
    Object arg;
    /**
     * The following entry in time order, null at the end of the list.
     */
    TimerEntry next;
}
