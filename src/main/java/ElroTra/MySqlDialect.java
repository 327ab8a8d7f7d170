/*
 * Adds MySQL-specific syntax to the generic SQL parser. It parses @@ system variables and
 * POSITION(x IN y), picks a statement class from the first keyword, and has its own writers for
 * database, user and ALTER statements. For lookahead it uses parser.mark/reset: each parse that
 * fails rewinds and returns null, so the caller sees the token stream as it was. getInstance
 * shares one lazily created dialect, which is also the context for nested expression parsing.
 */
package ElroTra;

public final class MySqlDialect extends SqlDialect {

  private static MySqlDialect instance = null;

  /**
   * Created on first use and reused after that.
   */
  public static SqlDialect getInstance() {
    if (instance == null)
      instance = new MySqlDialect();

    return instance;
  }

  @Override
  public Condition parsePrefix(SqlParser parser) throws Exception {
    Token token = parser.current();
    String text = token.text;

    // For example, "@@autocommit" gives name "autocommit" with the default scope "GLOBAL".
    if (token.hasText() && text.startsWith("@@")) {
      parser.next();

      String scope = "GLOBAL";
      String name;

      // For "@@SESSION" or "@@GLOBAL", the scope is the token text after "@@", and the variable
      // name comes after the required separator.
      if (token.equalsText("@@SESSION") || token.equalsText("@@GLOBAL")) {
        scope = text.substring(2);
        parser.expect(Token.SEPARATOR.text);
        name = parser.next().text;
      } else {
        name = text.substring(2);
      }

      ObjectList opds = new ObjectList();
      opds.add(new LiteralOperand(ValueType.STRING, name));
      opds.add(new LiteralOperand(ValueType.STRING, scope));
      // The operands are always the pair [name, scope].
      return new FunctionCall("MYSQL_SYSTEM_VARIABLE", token.text, opds);
    }

    // POSITION is only treated this way as an identifier token. The mark lets each failed step
    // below rewind everything it consumed.
    if (token.equalsText("POSITION") && token.type == TokenType.Identifier) {
      int marker = parser.mark();
      ObjectList opds = new ObjectList();
      parser.next();
      token = parser.current();

      if (token.type != TokenType.Open) {
        parser.reset(marker);
        return null;
      }

      parser.next();
      token = parser.current();

      // The searched-for value must be a single string or number literal; anything else ends the
      // attempt and rewinds.
      if (token.type == TokenType.Str)
        opds.add(new LiteralOperand(ValueType.STRING, token.text));
      else if (token.type == TokenType.Number)
        opds.add(new LiteralOperand(ValueType.NUMBER, token.text));
      else {
        parser.reset(marker);
        return null;
      }

      parser.next();
      token = parser.current();

      if (!token.equalsText("IN") || token.type != TokenType.Identifier) {
        parser.reset(marker);
        return null;
      }

      parser.next();
      // The part after IN is a full expression, parsed with this dialect so that nested MySQL
      // syntax works.
      Condition expr = ExpressionParser.parseExpression(parser, new ParserContext(MySqlDialect.getInstance()));
      opds.add(expr);
      token = parser.current();

      if (token.type != TokenType.Close) {
        parser.reset(marker);
        return null;
      }

      parser.next();
      // For example, POSITION('b' IN col) becomes a call named by the original token text, with
      // operands 'b' and col.
      return new FunctionCall(text, opds);
    }

    return null;
  }

  @Override
  public QueryRequest parseStatement(SqlParser parser) throws Exception {
    QueryRequest statement = null;
    Token token = parser.current();

    // A leading "@", including "@@", always starts a user-variable statement here, before any
    // keyword is checked.
    if (token.text.startsWith("@")) {
      statement = new UserVariableStatement(parser, this);
    } else if (token.equalsText("SHOW")) {
      statement = new ShowStatement(parser, this);
    } else if (token.equalsText("DESCRIBE") || token.equalsText("DESC") || token.equalsText("EXPLAIN")) {
      statement =  new DescribeStatement(parser, this);
    } else if (token.equalsText("SET")) {
      statement = new SetStatement(parser, this);
    } else if (token.equalsText("USE")) {
      statement = new UseStatement(parser, this);
    } else if (token.equalsText("HELP")) {
      statement = new HelpStatement(parser, this);
    } else if (token.equalsText("CREATE")) {
      // Only CREATE USER and CREATE DATABASE are handled here. For any other word the parser is
      // rewound and statement stays null.
      int marker = parser.mark();
      parser.next();
      token = parser.current();

      if (token.equalsText("USER")) {
        parser.reset(marker);
        // Rewinding and then expecting the keyword leaves the parser just after CREATE, where the
        // statement constructor starts.
        parser.expect("CREATE");
        statement = new CreateUserStatement(parser);
      } else if (token.equalsText("DATABASE")) {
        parser.reset(marker);
        parser.expect("CREATE");
        statement = new CreateDatabaseStatement(parser);
      } else {
        parser.reset(marker);
      }
    } else if (token.equalsText("DROP")) {
      int marker = parser.mark();
      parser.next();
      token = parser.current();

      if (token.equalsText("DATABASE") || token.equalsText("USER")) {
        parser.reset(marker);
        parser.expect("DROP");
        statement = new DropObjectStatement(parser);
      } else {
        parser.reset(marker);
      }
    } else if (token.equalsText("ALTER")) {
      int marker = parser.mark();
      parser.next();
      token = parser.current();

      if (token.equalsText("DATABASE") || token.equalsText("USER")) {
        parser.reset(marker);
        parser.expect("ALTER");
        statement = new AlterStatement(parser);
      } else {
        parser.reset(marker);
      }
    } else if (token.equalsText("GRANT")) {
      // GRANT and REVOKE are consumed here before construction, so their constructors start at the
      // token after them.
      parser.next();
      statement = new GrantStatement(parser);
    } else if (token.equalsText("REVOKE")) {
      parser.next();
      statement = new RevokeStatement(parser);
    } else if (isExecutableComment(token)) {
      // An executable comment (text starting with "!"): its text is
      // processed as a statement.
      statement = new CommentStatement(token.text);
    } else if (token.equalsText("LOCK") || token.equalsText("COMMIT") || token.equalsText("ROLLBACK")
        || token.equalsText("UNLOCK") || token.equalsText("BEGIN") || token.equalsText("END")) {
      //-------------------------------------------------------------------
      // Transaction and lock statements
      //-------------------------------------------------------------------
      parser.next();
      statement = new TransactionStatement(parser, this);
    } else if (token.equalsValue("START")) {
     // Both START and the token that follows it are skipped before the transaction statement is
     // parsed.
     parser.next();
      parser.next();
      statement = new TransactionStatement(parser, this);
    } else if (token.equalsText("UPDATE")) {
      statement = new UpdateStatement(parser, this);
      // LIMIT is checked on the token where UpdateStatement stopped parsing.
      if( parser.current().equalsText("LIMIT"))
        throw DriverExceptions.wrap( new UnsupportedFeatureException( ErrorFactory.localize("The LIMIT clause for UPDATE is not supported.")));
    } else if (token.equalsText("DELETE")) {
      statement = new DeleteStatement(parser, this);
      // Skip a trailing LIMIT clause and its value: a DELETE names the whole key,
      // so it removes one item at most; LIMIT 0 cannot be kept and is refused.
      if( parser.current().equalsText("LIMIT")) {
    	parser.next();
        if( parser.next().equalsText("0"))
          throw DriverExceptions.wrap( new UnsupportedFeatureException( ErrorFactory.localize("The LIMIT clause for DELETE is not supported.")));
      }
    }
    return statement;
  }

  @Override
  public String generateSql(QueryRequest statement) throws Exception {
    // Only these three statement types use dialect writers; every other type goes to the base
    // class.
    if (statement instanceof CreateDatabaseStatement) {
      CreateDatabaseWriter w = new CreateDatabaseWriter();

      w.write(statement);
      return w.getSql();
    }

    if (statement instanceof CreateUserStatement) {
      CreateUserWriter w = new CreateUserWriter();

      w.write(statement);
      return w.getSql();
    }

    if (statement instanceof AlterStatement) {
      AlterWriter w = new AlterWriter();

      w.write(statement);
      return w.getSql();
    }

    return super.generateSql(statement);
  }

  /**
   * Only comment tokens whose text starts with "!" count.
   */
  private boolean isExecutableComment(Token token) {
    return (token.type == TokenType.Comment && token.text.startsWith("!"));
  }
}
