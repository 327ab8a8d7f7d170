package ElroTra;

import java.util.List;

final class OutParamNullifier extends ChainedMinimizer
{
   //Constructors

   public OutParamNullifier(ChainedMinimizer parent,
                            List<Exception> errorLog)
   {
      super(parent, errorLog);
   }

   //Minimizer

   @Override
   public void apply(QueryRequest queryRequest, ExecutionContext context, Scope scope)
           throws Exception
   {
      queryRequest.getState().reset();

      for (AttributeRef col : queryRequest.getAttributes())
      {
         if (col.getParameter() != null)
            col.getParameter().getValues()[0] = null;
      }
   }
}
