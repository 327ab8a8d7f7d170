/*
 * Keeps a sliding byte window over an InputStream for match finding. It holds history bytes behind
 * pos and lookAhead bytes ahead of it. Call allocate, setInput and reset first; moveNext then
 * advances, refills and slides, while byteAt and matchLength read relative to start + pos.
 */
package ElroTra;

import java.io.IOException;
import java.io.InputStream;

public class ReadBuffer {

  public byte[] buffer;

  public int bufferSize;

  public int filled;

  public int pos;

  public int start;

  int pendingLimit;

  int lookAhead;

  int maxForward;

  InputStream input;

  int historySize;

  public void allocate(int historySize, int lookAhead, int precopyLength) {
    this.historySize = historySize;
    this.lookAhead = lookAhead;
    // For example, history 100, lookAhead 10 and precopy 5 give a 115-byte buffer and maxForward
    // 105.
    int bufferSize = historySize + lookAhead + precopyLength;
    // The array is reused only when the size is unchanged.
    if (buffer == null || this.bufferSize != bufferSize) {
      releaseBuffer();
      this.bufferSize = bufferSize;
      buffer = new byte[this.bufferSize];
    }
    maxForward = this.bufferSize - lookAhead;
  }

  public void setInput(InputStream input) {
    this.input = input;
  }

  public void clearInput() {
    input = null;
  }

  public void reset() throws IOException {
    start = 0;
    pos = 0;
    filled = 0;
    eof = false;
    fill();
  }

  public void fill() throws IOException {
    if (eof) {
      return;
    }
    for (;;) {
      // This equals bufferSize minus (start + filled), the space after the last filled byte.
      int freeCount = 0 - start + bufferSize - filled;
      if (freeCount == 0) {
        return;
      }
      int number = input.read(buffer, start + filled, freeCount);
      if (number == -1) {
        // Stream has ended.
        pendingLimit = filled;
        if (start + pendingLimit > maxForward) {
          // Do not go past the forward limit.
          pendingLimit = maxForward - start;
        }
        eof = true;
        return;
      }
      filled += number;
      // pendingLimit is the last pos that still has lookAhead bytes read ahead of it.
      if (filled >= pos + lookAhead) {
        pendingLimit = filled - lookAhead;
      }
    }
  }

  public void moveNext() throws IOException {
    pos++;
    // Refills only once pos passes pendingLimit, and slides first if start + pos has gone beyond
    // maxForward.
    if (pos > pendingLimit) {
      if (start + pos > maxForward) {
        slide();
      }
      fill();
    }
  }

  public byte byteAt(int offset) {
    return buffer[start + pos + offset];
  }

  public int matchLength(int distance, int historySlot, int maxLength) {
    // For example, with filled 50, pos 40, distance 2 and maxLength 20, the match is capped at 8
    // bytes.
    if (eof && pos + distance + maxLength > filled) {
      // Limit match to available bytes at the end of the input stream.
      maxLength = filled - (pos + distance);
    }
    // Slot 0 compares against the byte one before p1.
    historySlot += 1;
    int resultLength = 0;
    int p1 = start + pos + distance;
    int p2 = p1 - historySlot;
    while (resultLength < maxLength && buffer[p1 + resultLength] == buffer[p2
        + resultLength]) {
      resultLength++;
    }
    return resultLength;
  }

  public int available() {
    return filled - pos;
  }

  /**
   * Moving start by delta and the counters by minus delta keeps start + pos, and start + filled,
   * at the same absolute bytes.
   */
  public void rebase(int delta) {
    start += delta;
    pendingLimit -= delta;
    pos -= delta;
    filled -= delta;
  }

  void releaseBuffer() {
    buffer = null;
  }

  void slide() {
    // For example, with start 0, pos 110 and historySize 100, ofs is 10 and becomes 9; the bytes
    // from 9 move to the front, and start drops by 9.
    int ofs = start + pos - historySize;
    if (ofs > 0) {
      // Keep one extra byte before the history range in the buffer.
      ofs--;
    }
    int cnt = start + filled - ofs;
    for (int i = 0; i < cnt; i++) {
      buffer[i] = buffer[ofs + i];
    }
    start -= ofs;
  }

  boolean eof;

}
