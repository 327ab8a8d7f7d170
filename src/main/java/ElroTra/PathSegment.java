package ElroTra;

/**
 * A named entry of a scope: a select item or a FROM item.
 */
public interface PathSegment {
	String getName();
}
