package unnamed;

/**
 * An element of a page: the UI components are the elements scripts reach.
 */
public interface Attributable extends Element {
}
