/**
 * Empty class that Probe looks up at start, to show that classes in "more" are reachable.
 */
public class Helper {
}
