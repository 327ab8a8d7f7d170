/*
 * Parses the FROM keyword and one or more comma-separated table references into items; clone
 * builds a new clause that shares the source's item list and comments.
 */
package ElroTra;

final class FromClause extends BaseClause {
  public FromClause() {
    super();
  }

  public FromClause(SqlParser reader) throws Exception
  {
    super(reader);
    reader.expect("FROM");
    TableReference reference = new TableReference(reader);
    while(true)
    {
      reference.advance();        
      items.add(reference.getTable());
      // Only a following comma keeps the loop going; it is consumed before the next reference is
      // read.
      if(!reader.peek().equalsText(","))
      {        
        break;
      }
      reader.advance();
    }
  }

  @Override
  public Object clone() {
    FromClause copy = new FromClause();

    copy.items     = this.items;
    copy.comments  = this.comments;
    copy.text      = this.text;
    copy.location  = this.location;

    return copy;
  }
}
