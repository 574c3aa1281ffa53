package netscape.netcast;

/**
 * A client of NSTimer. acmeAlarm is called at the client's time and returns the next time to be
 * called at, or 0 or less for none.
 */
public interface TimerClient {
    /**
     * The returned time is absolute, so a repeat returns tm plus its period.
     */
    long acmeAlarm(long tm, Object arg);
}
