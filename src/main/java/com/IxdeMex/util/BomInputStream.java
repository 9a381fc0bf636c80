/*
 * Wraps an input stream and, on first use, reads ahead as many bytes as the longest given byte
 * order mark to find which mark, if any, starts the data. The look-ahead bytes are then replayed
 * from bomBuffer before reading continues from the wrapped stream. The matched mark is skipped
 * unless include is set. Marks are tried longest first, so a shorter mark whose bytes begin a
 * longer one cannot win over it. mark and reset keep the replay position and can make detection
 * run again.
 */
package com.IxdeMex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BomInputStream
  extends org.apache.commons.io.input.ProxyInputStream
{
  /**
   * Orders marks by descending length. detectBom sizes its buffer from the first entry, and
   * findMatchingBom returns the first mark that matches.
   */
  private static final Comparator<ByteOrderMark> LONGEST_FIRST = new Comparator<ByteOrderMark>(){
	  @Override
	  public int compare(ByteOrderMark bom1, ByteOrderMark 	bom2)	{
		    int i = bom1.getLength();
		    int j = bom2.getLength();
		    return i > j ? -1 : j > i ? 1 : 0;
		  }
  }; 
  
  private final List<ByteOrderMark> boms;
  
  private ByteOrderMark matchedBom;
  
  private final boolean include;
  
  /**
   * Look-ahead bytes stored as ints. The field stays null until detectBom runs, which keeps
   * detection to a single pass.
   */
  private int bomBuffer[];

  private int bufferPos;

  /**
   * Counts every slot read, including a -1 slot when the stream ended early. bufferPos is the next
   * slot to replay.
   */
  private int bufferLength;

  /**
   * True when mark was called before detection, so reset must clear the buffer and detect again.
   */
  private boolean markedMatched;

  private int markPos;

  /**
   * At least one mark is required. The caller's array is sorted in place. When include is
   * true, the matched mark stays in the data that is read.
   */
  public BomInputStream(InputStream in, boolean include, ByteOrderMark... boms) {
    super(in);
    if ((boms == null) || (boms.length == 0)) {
      throw new IllegalArgumentException("No BOMs specified");
    }
    this.include = include;
    Arrays.sort(boms, LONGEST_FIRST);
    this.boms = Arrays.asList(boms);
  }

  private ByteOrderMark findMatchingBom() {
    Iterator<ByteOrderMark> iterator = this.boms.iterator();
    while (iterator.hasNext()) {
      ByteOrderMark bom = iterator.next();
      if (matchesBom(bom)) {
        return bom;
      }
    }
    return null;
  }

  private boolean matchesBom(ByteOrderMark bom) {
    for (int i = 0; i < bom.getLength(); i++) {
      if (bom.getByte(i) != this.bomBuffer[i]) {
        return false;
      }
    }
    return true;
  }

  private int readBuffered()
    throws IOException
  {
    detectBom();
    int i = -1;
    if (this.bufferPos < this.bufferLength) {
      i = this.bomBuffer[(this.bufferPos++)];
    }
    return i;
  }

  public ByteOrderMark detectBom()
    throws IOException
  {
    if (this.bomBuffer == null) {
      this.bufferLength = 0;
      this.bomBuffer = new int[this.boms.get(0).getLength()];
      for (int i = 0; i < this.bomBuffer.length; i++) {
        // A short stream stores -1 in the counted slot and stops. readBuffered later returns that
        // -1, which callers treat as the end of the buffer.
        this.bomBuffer[i] = in.read();
        this.bufferLength += 1;
        if (this.bomBuffer[i] < 0) {
          break;
        }
      }
      this.matchedBom = findMatchingBom();
      if ((this.matchedBom != null) && (!this.include)) {
        // Example: with a 4-byte buffer and a 3-byte mark matched without include, bufferPos
        // becomes 3 and only the fourth byte is replayed. When the mark fills the whole buffer,
        // bufferLength becomes 0 and nothing is replayed.
        if (this.matchedBom.getLength() < this.bomBuffer.length)
          this.bufferPos = this.matchedBom.getLength();
        else {
          this.bufferLength = 0;
        }
      }
    }
    return this.matchedBom;
  }

  @Override
  public synchronized void mark(int readlimit)
  {
    this.markPos = this.bufferPos;
    this.markedMatched = (this.bomBuffer == null);
    in.mark(readlimit);
  }

  @Override
  public int read() throws IOException {
    int i = readBuffered();
    // A negative value means the buffer is used up, so the byte comes from the wrapped stream.
    return i < 0 ? in.read() : i;
  }

  @Override
  public int read(byte[] buf) throws IOException {
    return read(buf, 0, buf.length);
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    int b = 0;
    int count = 0;
    // Buffered bytes fill buf first, and the rest of len is then requested from the wrapped
    // stream.
    while ((len > 0) && (b >= 0)) {
      b = readBuffered();
      if (b >= 0) {
        buf[off++] = ((byte)(b & 0xFF));
        len--;
        count++;
      }
    }
    int n = in.read(buf, off, len);
    if (n < 0) {
      // At the end of the wrapped stream, the bytes already copied from the buffer are still
      // reported. -1 is returned only when none were copied.
      return count > 0 ? count : -1;
    }
    return count + n;
  }

  @Override
  public synchronized void reset() throws IOException
  {
    this.bufferPos = this.markPos;
    if (this.markedMatched) {
      this.bomBuffer = null;
    }
    in.reset();
  }
  
  @Override
  public long skip(long n) throws IOException {
    // Buffered bytes count toward the skip first. Only the remainder is passed to the wrapped
    // stream, and both parts are counted in the result.
    long requested = n;
    while ((n > 0L) && (readBuffered() >= 0))
      n -= 1L;
    return requested - n + in.skip(n);
  }
}
