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
   * Longest marks are tried first, so a four-byte mark that begins with a two-byte mark's bytes is
   * not mistaken for the shorter one.
   */
  private static final Comparator<ByteOrderMark> LONGEST_FIRST = new Comparator<ByteOrderMark>(){
	  @Override
	  public int compare(ByteOrderMark paramByteOrderMark1, ByteOrderMark 	paramByteOrderMark2)	{
		    int i = paramByteOrderMark1.getLength();
		    int j = paramByteOrderMark2.getLength();
		    return i > j ? -1 : j > i ? 1 : 0;
		  }
  }; 
  
  private final List<ByteOrderMark> boms;
  
  private ByteOrderMark matchedBom;
  
  private final boolean include;
  
  private int bomBuffer[];

  private int bufferPos;

  private int bufferLength;

  private boolean markedMatched;

  private int markPos;

  /**
   * At least one mark is required. The caller's array is sorted in place. When paramBoolean is
   * true, the matched mark stays in the data that is read.
   */
  public BomInputStream(InputStream paramInputStream, boolean paramBoolean, ByteOrderMark... paramArrayOfByteOrderMark) {
    super(paramInputStream);
    if ((paramArrayOfByteOrderMark == null) || (paramArrayOfByteOrderMark.length == 0)) {
      throw new IllegalArgumentException("No BOMs specified");
    }
    this.include = paramBoolean;
    Arrays.sort(paramArrayOfByteOrderMark, LONGEST_FIRST);
    this.boms = Arrays.asList(paramArrayOfByteOrderMark);
  }

  private ByteOrderMark findMatchingBom() {
    Iterator<ByteOrderMark> localIterator = this.boms.iterator();
    while (localIterator.hasNext()) {
      ByteOrderMark localByteOrderMark = (ByteOrderMark)localIterator.next();
      if (matchesBom(localByteOrderMark)) {
        return localByteOrderMark;
      }
    }
    return null;
  }

  private boolean matchesBom(ByteOrderMark paramByteOrderMark) {
    for (int i = 0; i < paramByteOrderMark.getLength(); i++) {
      if (paramByteOrderMark.getByte(i) != this.bomBuffer[i]) {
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
      // Detection runs once. It buffers as many bytes as the longest mark.
      this.bomBuffer = new int[((ByteOrderMark)this.boms.get(0)).getLength()];
      for (int i = 0; i < this.bomBuffer.length; i++) {
        this.bomBuffer[i] = in.read();
        this.bufferLength += 1;
        // An end-of-stream -1 is stored and counted. Example: one data byte with a 3-slot buffer
        // gives [b, -1] and bufferLength 2.
        if (this.bomBuffer[i] < 0) {
          break;
        }
      }
      this.matchedBom = findMatchingBom();
      if ((this.matchedBom != null) && (!this.include)) {
        // Skips the mark by starting past it. Example: a 3-byte mark in a 4-slot buffer gives
        // bufferPos 3, leaving one byte buffered.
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
  public synchronized void mark(int paramInt)
  {
    this.markPos = this.bufferPos;
    // A mark set before detection makes reset discard the buffer, so detection runs again after
    // in.reset().
    this.markedMatched = (this.bomBuffer == null);
    in.mark(paramInt);
  }

  @Override
  public int read() throws IOException {
    int i = readBuffered();
    return i < 0 ? in.read() : i;
  }

  @Override
  public int read(byte[] paramArrayOfByte) throws IOException {
    return read(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  @Override
  public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException {
    int j = 0;
    int k = 0;
    // Buffered bytes are copied first, and the remaining length is then read from the wrapped
    // stream. -1 is returned only when nothing was copied and that stream has ended.
    while ((paramInt2 > 0) && (j >= 0)) {
      j = readBuffered();
      if (j >= 0) {
        paramArrayOfByte[paramInt1++] = ((byte)(j & 0xFF));
        paramInt2--;
        k++;
      }
    }
    int i = in.read(paramArrayOfByte, paramInt1, paramInt2);
    if (i < 0) {
      return k > 0 ? k : -1;
    }
    return k + i;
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
  public long skip(long paramLong) throws IOException {
    // Buffered bytes count toward the skip first. Only the remainder is passed to the wrapped
    // stream, and both parts are counted in the result.
    long l = paramLong;
    while ((paramLong > 0L) && (readBuffered() >= 0))
      paramLong -= 1L;
    return l - paramLong + in.skip(paramLong);
  }
}
