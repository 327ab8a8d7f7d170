/*
 * A rewrite rule for the MinimizeIsnullKeyColumn phase; apply runs KeyIsNullSimplifier over the
 * request wrapped in a new ExecuteRequest.
 */
package ElroTra;

import java.util.List;

final class IsNullKeyMinimizer extends RewriteRule
{
   //Constructors

   public IsNullKeyMinimizer(MetadataProvider context, List<Exception> exceptions)
   {
      super(RewritePhase.MinimizeIsnullKeyColumn, context, exceptions);
   }

   //Minimizer

   @Override
   public void apply(QueryRequest request, Scope scope)
   {
      try
      {
         new KeyIsNullSimplifier(context).simplify(new ExecuteRequest(request));
      }
      catch (Exception e)
      {
         // Failures are collected in the errors list instead of being thrown out of apply.
         errors.add(e);
      }
   }

   @Override
   protected boolean accepts(QueryRequest request)
   {
      return isApplicable(request);
   }
}
