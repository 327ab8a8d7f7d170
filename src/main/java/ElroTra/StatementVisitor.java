package ElroTra;

/**
 * Visitor a statement accepts.
 */
public abstract class StatementVisitor {
}
