package ElroTra;

/**
 * Held by a frame.
 */
class FrameAttributes
{
}
