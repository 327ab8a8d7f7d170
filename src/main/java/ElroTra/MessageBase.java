package ElroTra;

/**
 * Base of the messages carried over a link.
 */
public abstract class MessageBase
{
}
