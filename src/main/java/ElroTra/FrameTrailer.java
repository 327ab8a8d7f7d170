package ElroTra;

/**
 * Held by a frame.
 */
class FrameTrailer
{
}
