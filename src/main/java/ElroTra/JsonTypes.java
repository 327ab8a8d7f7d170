package ElroTra;

/**
 * The kinds of JSON values: how JsonBuilder writes a value, and the value
 * type JsonTokenizer reports for the value it has just read.
 */
public class JsonTypes {
	public static final int UNKNOWN = -1;
	public static final int OBJECT = 0;
	public static final int ARRAY = 1;
	public static final int STRING = 2;
	public static final int NUMBER = 3;
	public static final int BOOLEAN = 4;
	public static final int NULL = 5;
	/** A DynamoDB AttributeValue or other JSON text, written as it is. */
	public static final int ATTRIBUTE = 6;
}
