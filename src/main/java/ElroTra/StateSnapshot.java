/*
 * A query request built by reparsing a SELECT from the start of the parser's input; it keeps the
 * resulting statement and its SQL text, and write emits that statement.
 */
package ElroTra;

final class StateSnapshot extends QueryRequest
{
   //Constructors

   public StateSnapshot(SqlParser parser, ParserContext context)
           throws Exception
   {
      super(context);
      // Rewinding makes the parse start at the beginning, whatever the parser had already read.
      parser.rewind();
      ExecuteRequest query = QueryParser.parseSelect(parser);
      // The statement is rebuilt through ExecuteRequest.create, carrying over the parsed
      // parameters and options.
      statement = ExecuteRequest.create(query.getStatement(),
         query.getParameters(), query.getOptions()).getStatement();
      sql = statement.toSql();
   }

   private StateSnapshot()
   {
      super(null);
   }

   //Implementation

   @Override
   public void write(QueryWriter stream)
           throws Exception
   {
      stream.writeStatement(statement);
   }

   //Overrides

   @Override
   public Object clone()
   {
      StateSnapshot newObj =
         new StateSnapshot();
      // The clone gets only what the base copyFrom copies, since this override adds nothing.
      newObj.copyFrom(this);
      return newObj;
   }

   @Override
   protected void copyFrom(QueryRequest source)
   {
      super.copyFrom(source);
   }
}
