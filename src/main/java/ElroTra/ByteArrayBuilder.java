/*
 * Byte buffer on ByteArrayOutputStream that reads its buf and count fields directly, so searches
 * and slices see exactly the bytes written without a toByteArray copy. Patterns are matched byte
 * by byte, forwards from a start index or backwards from the end. truncate drops the tail by
 * lowering count.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer that can be searched, cut and sliced.
 */
class ByteArrayBuilder extends ByteArrayOutputStream {

    public ByteArrayBuilder append(byte[] data) {
        write(data, 0, data.length);
        return this;
    }

    public void appendRange(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    // One byte per character, as headers are written.
    public void appendText(String text) {
        // ISO-8859-1 maps each character up to U+00FF to one byte; other characters become '?'.
        append(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public ByteArrayBuilder truncate(int length) {
        // Only lowering the count is meaningful, since the bytes beyond it stay in buf.
        count = length;
        return this;
    }

    public void reset(byte[] data) {
        reset();
        append(data);
    }

    public int length() {
        return count;
    }

    /**
     * The index should be below length(), because buf may hold stale bytes past count.
     */
    public byte byteAt(int index) {
        return buf[index];
    }

    public byte[] bytesFrom(int index) {
        return slice(index, count);
    }

    public byte[] slice(int from, int to) {
        return Arrays.copyOfRange(buf, from, to);
    }

    public int indexOf(byte[] pattern) {
        return indexOfFrom(pattern, 0);
    }

    public int indexOfFrom(byte[] pattern, int from) {
        // A negative start is treated as 0. A pattern that does not fit in the remaining bytes
        // returns -1, and an empty pattern matches at the start.
        for (int i = Math.max(from, 0); i + pattern.length <= count; i++) {
            if (matchesAt(pattern, i)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(byte[] pattern) {
        // The search starts at the last place where the pattern fits, so a pattern longer than the
        // content returns -1 without any comparison.
        for (int i = count - pattern.length; i >= 0; i--) {
            if (matchesAt(pattern, i)) {
                return i;
            }
        }
        return -1;
    }

    private boolean matchesAt(byte[] pattern, int at) {
        return Arrays.equals(buf, at, at + pattern.length, pattern, 0, pattern.length);
    }
}
