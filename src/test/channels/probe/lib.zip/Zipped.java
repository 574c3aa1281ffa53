/**
 * Empty class that Probe looks up at start, to show that lib.zip classes are reachable.
 */
public class Zipped {
}
