/*
 * Visits a query request and clears the value of every attribute that has a parameter bound to it;
 * the metadata context and scope are not used.
 */
package ElroTra;

import java.util.List;

final class OutParamNullifier extends NodeVisitor
{
   //Constructors

   public OutParamNullifier(NodeVisitor parent,
                            List<Exception> errorLog)
   {
      super(parent, errorLog);
   }

   //Implementation

   @Override
   public void visit(QueryRequest queryRequest, MetadataProvider context, Scope scope)
           throws Exception
   {
      for (AttributeRef col : queryRequest.getAttributes())
      {
         if (col.getParameter() != null)
            col.getParameter().setValue(null, 0);
      }
   }
}
