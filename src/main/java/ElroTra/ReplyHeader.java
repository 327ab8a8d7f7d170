package ElroTra;

/**
 * Header of the reply to a message; held by the message.
 */
public class ReplyHeader
{
}
