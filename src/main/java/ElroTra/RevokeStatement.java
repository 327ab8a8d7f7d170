package ElroTra;

/**
 * REVOKE privileges ON object FROM user[@host]. REVOKE has been read.
 */
public class RevokeStatement extends GrantStatement {

	public RevokeStatement(SqlParser parser) throws Exception {
		super(parser, "FROM");
	}

	@Override
	public void write(QueryWriter writer) throws Exception {
		writeGrant(writer, "REVOKE ", " FROM ");
	}
}
