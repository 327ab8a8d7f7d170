package ElroTra;

/**
 * Body of the reply to a message; held by the message.
 */
public class ReplyBody
{
}
