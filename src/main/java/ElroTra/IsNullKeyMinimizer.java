package ElroTra;

import java.util.List;

final class IsNullKeyMinimizer extends QueryMinimizer
{
   //Constructors

   public IsNullKeyMinimizer(ExecutionContext context, List<Exception> exceptions)
   {
      super(MinimizerKind.MinimizeIsnullKeyColumn, context, exceptions);
   }

   //Minimizer

   @Override
   public void apply(QueryRequest request, Scope scope)
   {
      try
      {
         QueryExecutor execExec = new QueryExecutor(context);
         execExec.execute(new ExecuteRequest(request));
      }
      catch (Exception e)
      {
         exceptions.add(e);
      }
   }

   @Override
   protected boolean appliesTo(QueryRequest tperm)
   {
      return matches(tperm);
   }
}
