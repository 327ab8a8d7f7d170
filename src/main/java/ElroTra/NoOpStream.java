/*
 * Content stream that has no underlying source, does nothing on close, and reports -1 as its
 * length.
 */
package ElroTra;

final class NoOpStream extends ContentStream
{
    public NoOpStream() {
        super(null);
    }
    
    @Override
    public void close() throws RuntimeException {
    }
    
    @Override
    public long getLength() {
        return -1L;
    }
}
