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
     * Contains the host of a user, and whether IF EXISTS was given
     */
    private String host;
    private boolean ifExists;

    /**
     * Constructor for object
     */
    public DropObjectStatement() {
        // Used by clone, which sets every field right after construction.
        super(null);
    }

    /**
     * Constructor for class
     *
     * @param parser instance of class SqlParser
     * @throws Exception the exception
     */
    public DropObjectStatement(SqlParser parser) throws Exception {
        super(null);

        // Accepted syntax is DROP DATABASE|USER [IF EXISTS] name. Any other word after DROP is
        // reported with its text and position.
        Token token = parser.next();

        if (token.equalsText("DATABASE")) {
            kind = ObjectKind.DATABASE;
        } else if (token.equalsText("USER")) {
            kind = ObjectKind.USER;
        } else {
            throw parser.error(ConfigUtils.format(
                "Unknown token {0} encountered during parsing at position {1}", token.text, parser.position()));
        }

        // IF must be followed by EXISTS, and expect fails on any other token.
        if (parser.peek().equalsText("IF")) {
            parser.next();
            parser.expect("EXISTS");
            ifExists = true;
        }

        // NameParser supplies both parts of the name. For a user, the host is written back with
        // the name as an account.
        NameParser np = new NameParser(parser);
        np.parse();
        this.name = np.getName();
        this.host = np.getHost();
    }

    public ObjectKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    public void write(QueryWriter writer) throws Exception {
        // Produces "DROP USER IF EXISTS " followed by the account, or "DROP DATABASE " followed by
        // the quoted name.
        writer.write("DROP " + kind.name() + (ifExists ? " IF EXISTS " : " "));
        if (kind == ObjectKind.USER)
            AlterStatement.writeAccount(writer, name, host);
        else
            writer.writeName(name);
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
        // All fields are an enum, strings or a boolean, so copying the references gives an
        // independent statement.
        DropObjectStatement copy = new DropObjectStatement();

        copy.kind = kind;
        copy.name = name;
        copy.host = host;
        copy.ifExists = ifExists;

        return copy;
    }
}
