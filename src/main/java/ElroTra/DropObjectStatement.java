package ElroTra;

/**
 * Drop statement for a database or a user
 */
final class DropObjectStatement extends QueryRequest {

    /**
     * Contains the kind of the object, database or user
     */
    private ObjectKind kind;

    /**
     * Contains the name of the object to be dropped
     */
    private String name;

    /**
     * Constructor for object
     */
    public DropObjectStatement() {
        super(null);
    }

    /**
     * Constructor for class
     *
     * @param sp instance of class SqlParser
     * @throws Exception the exception
     */
    public DropObjectStatement(SqlParser sp) throws Exception {
        super(null);

        Token token = sp.next();

        if (token.is("DATABASE")) {
            kind = ObjectKind.DATABASE;
        } else if (token.is("USER")) {
            kind = ObjectKind.USER;
        } else {
            throw sp.error(ConfigUtils.format(
                "Unknown token {0} encountered during parsing at position {1}", token.text, sp.position()));
        }

        if (sp.peek().is("IF")) {
            sp.next();
            sp.expect("EXISTS");
        }

        NameParser np = new NameParser(sp);
        np.parse();
        this.name = np.getName();
    }

    /**
     * Accept method to accept the visitor
     *
     * @param v visitor instance
     * @throws Exception the exception
     */
    @Override
    public void accept(StatementVisitor v) throws Exception {
    }

    /**
     * Gets a copy of the object
     *
     * @return the copy
     */
    @Override
    public Object clone() {
        DropObjectStatement o = new DropObjectStatement();

        o.kind = kind;
        o.name = name;

        return o;
    }
}
