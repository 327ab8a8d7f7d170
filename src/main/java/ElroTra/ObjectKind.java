package ElroTra;

/**
 * Kind of a server object a statement creates, alters or drops.
 */
public enum ObjectKind {
	/**
	 * Only databases and users are distinguished as statement targets.
	 */
	DATABASE,
	USER
}
