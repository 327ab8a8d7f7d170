/*
 * The SQL function TEXT_ENCODE(text, charset) returns the text encoded as bytes in the named
 * character set. The result type is VARBINARY and both argument counts are set to 2.
 */
package ElroTra;

import java.nio.charset.Charset;
import java.sql.Types;

public class TextEncodeFunction extends SqlFunction
{
   //Constructors

   public TextEncodeFunction()
   {
      super("TEXT_ENCODE", Types.VARBINARY, 2, 2);
   }

   //Implementation

   @Override
   public Object evaluate(EvaluationContext context, Object[] params)
           throws Exception
   {
      checkArguments(params);
      // A null text or a null charset yields an empty byte array, not null.
      if (isNull(params[0]) || isNull(params[1]))
         return new byte[0];

      if (!(params[0] instanceof String))
         throw ErrorFactory.create(new ErrorMessage.Builder()
                 .code(327684)
                 .message("TEXT_ENCODE requires a String as the first input.")
                 .build());

      // A charset given as a char array is accepted by converting it to a String first.
      if (params[1] instanceof char[])
         params[1] = new String((char[])params[1]);

      if (!(params[1] instanceof String))
         throw ErrorFactory.create(new ErrorMessage.Builder()
                 .code(327684)
                 .message("TEXT_ENCODE requires a Charset name as the second input.")
                 .build());

      // An unknown or malformed charset name makes Charset.forName throw.
      Charset cs = Charset.forName((String)params[1]);

      return new ByteConverter().toBytes(params[0], cs, new byte[0]);
   }
}
