/*
 * Builds CREATE PROCEDURE text from a name and a parameter list, with a fixed definer and an empty
 * BEGIN/END body. Both build methods reuse one StringBuilder, so buildCreateStatement takes the
 * parameter list as a String before clearing the buffer for the statement.
 */
package ElroTra;

final class ProcedureSqlBuilder
{
   //Constructors

   public ProcedureSqlBuilder()
   {
      buffer = new StringBuilder();
   }

   //Members

   private String definer = "admin";
   private String name;
   private ProcedureParameter[] params;

   //Internal

   private StringBuilder buffer;

   //Properties

   public void setName(String procName)
   {
      name = procName;
   }

   public void setParams(ProcedureParameter[] procParams)
   {
      params = procParams;
   }

   //Public Methods

   public String buildParamList()
   {
      buffer.setLength(0);

      // With no parameters the list is empty, so the statement ends with "()".
      if (params != null)
      {
         for (ProcedureParameter param : params)
         {
            if (buffer.length() > 0)
               buffer.append(", ");

            // Direction 1 maps to IN, 2 to INOUT, 4 to OUT, and any other value to IN. For
            // example, parameters id (IN) and total (OUT) give "IN id <type>, OUT total <type>",
            // with each type text from SqlTypes.formatType.
            if (param.getDirection() == 1)
               buffer.append("IN ");
            else if (param.getDirection() == 2)
               buffer.append("INOUT ");
            else if (param.getDirection() == 4)
               buffer.append("OUT ");
            else
               buffer.append("IN ");

            buffer.append(param.getName()).append(" ");
            buffer.append(SqlTypes.formatType(param.getTypeName(),
               param.getLength(), param.getPrecision(),
               param.getScale(), true));
         }
      }

      return buffer.toString();
   }

   public String buildCreateStatement()
   {
      String paramList = buildParamList();

      // The buffer is cleared only after buildParamList's result is held in paramList; in the
      // other order the list would be lost.
      buffer.setLength(0);
      buffer.append("CREATE DEFINER=`").append(definer).append("`@`localhost` PROCEDURE `");
      buffer.append(name).append("`(").append(paramList).append(")");
      buffer.append(ConfigUtils.LINE_SEPARATOR);
      buffer.append("\tREADS SQL DATA").append(ConfigUtils.LINE_SEPARATOR);
      buffer.append("BEGIN").append(ConfigUtils.LINE_SEPARATOR);
      buffer.append("END");
      return buffer.toString();
   }
}
