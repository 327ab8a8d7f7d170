package ElroTra;

import java.util.Hashtable;

/**
 * The factory object for creating exceptions with specific details.
 * 
 *  <P>Use this class to create exceptions with the proper message and error
 *  numbers.</P>
 */
public class ErrorFactory implements MessageTranslator
{
  /** The shared instance. */
  public static ErrorFactory instance = new ErrorFactory();

  /**
   * Allocates and initializes an object of this class.
   * 
   *  <P>This protected constructor cannot be invoked from external code.</P>
   */
  protected ErrorFactory()
  {
    // Protected, so outside this package and its subclasses the shared instance is the only one.
    super();
    
    messages = new Hashtable<String,String>();
  } 

  /** The message translations. */
  private Hashtable<String, String> messages = null;

   @Override
   public String translate(String messageId, String defaultMessage)
   {
      // Only the error bundle is looked up, keyed by the default message text itself. Any other
      // bundle, or an entry ConfigUtils.isEmpty reports as empty, returns defaultMessage.
      // messageId must not be null.
      if (messageId.equals(MessageBundles.ERROR_BUNDLE))
      {
         String message = messages.get(defaultMessage);
         
         if (!ConfigUtils.isEmpty(message))
         {
            return message;
         }
      }
      
      return defaultMessage;
   }   
   
   /**
    * Wraps an exception with error details.
    * 
    * @param e The exception to add error details to.
    * @param error The error number.
    * @param message The error message.
    * @param args The arguments used with the message.
    * @return Returns the wrapping exception.
    **/
   public static DriverException wrapException(Exception e, int error, String message, Object... args)
   {
      // Overloads without a source type use ErrorSource.DATA_SOURCE.
      return ErrorFactory.wrapException(e, error, ErrorSource.DATA_SOURCE, message, args);
   }
   
   /**
    * Creates a new exception.
    * 
    * @param error The error number.
    * @param message The error message.
    * @param args The arguments used with the message.
    * @return Returns the new exception.
    **/
   public static DriverException newException(int error, String message, Object... args)
   {
      return ErrorFactory.newException(error, ErrorSource.DATA_SOURCE, message, args);
   }
 
   /**
    * Wraps an exception with error details.
    * 
    * @param e The exception to add error details to.
    * @param error The error number.
    * @param sourceType The error source type.
    * @param message The error message.
    * @param args The arguments used with the message.
    * @return Returns the wrapping exception.
    **/
   public static DriverException wrapException(Exception e, int error, ErrorSource sourceType, String message, Object... args)
   {
      return DriverExceptions.wrap(e, ErrorFactory.buildMessage(error, sourceType, message, args));
   }
   
   /**
    * Creates a new exception.
    * 
    * @param error The error number.
    * @param sourceType The error source type.
    * @param message The error message.
    * @param args The arguments used with the message.
    * @return Returns the new exception.
    **/
   public static DriverException newException(int error, ErrorSource sourceType, String message, Object... args)
   {     
      return DriverExceptions.create(ErrorFactory.buildMessage(error, sourceType, message, args));
   }
   
   /**
    * Creates a new exception for an SQL error.
    *
    * @param message The error message.
    * @return Returns the new exception.
    **/
   public static DriverException create(String message)
   {
      // Builds an SQL-source error with no error number and no arguments.
      return ErrorFactory.create(new ErrorMessage.Builder().source(ErrorSource.SQL).message(message).build());
   }

   /**
    * Creates a new exception of a kind, such as "Function".
    *
    * @param kind The kind of error, kept as the "exception.code" property.
    * @param message The (localized) error message.
    * @param args The arguments used with the message.
    * @return Returns the new exception.
    **/
   public static DriverException create(String kind, String message, Object... args)
   {
      // kind goes into the "exception.code" property, not into the error number.
      return ErrorFactory.create(new ErrorMessage.Builder().source(ErrorSource.SQL).message(message, args).property("exception.code", kind).build());
   }

   /**
    * Wraps an exception with error details.
    **/
   public static DriverException create(Exception e, int error, String message, Object... args)
   {
      // Same as wrapException, so the source is DATA_SOURCE.
      return ErrorFactory.wrapException(e, error, message, args);
   }

   /**
    * Creates the exception for an error message.
    **/
   public static DriverException create(ErrorMessage error)
   {
      return DriverExceptions.create(error);
   }

   /**
    * Translates a message with the shared instance.
    **/
   public static String localize(String message)
   {
      // Goes through the shared instance, so lookups use its translation table.
      return ErrorFactory.instance.translate(MessageBundles.ERROR_BUNDLE, message);
   }

   /**
    * Makes a new message.
    *
    * @param error The error number.
    * @param sourceType The error source type.
    * @param message The error message.
    * @param args The arguments used with the message.
    * @return A new error message.
    **/
   public static ErrorMessage buildMessage(int error, ErrorSource sourceType, String message, Object... args)
   {
      // The shared instance is handed to the builder as translator for the message.
      return new ErrorMessage.Builder().code(error).source(sourceType).message(ErrorFactory.instance, message, args).build();
   }
}
