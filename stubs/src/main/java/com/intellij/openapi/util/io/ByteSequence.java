// Stand-in for the host platform's ByteSequence: a read-only slice of a byte array.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public class ByteSequence {
  private final byte[] myBytes;
  private final int myOffset;
  private final int myLength;

  public ByteSequence(byte @NotNull [] bytes) {
    this(bytes, 0, bytes.length);
  }

  public ByteSequence(byte @NotNull [] bytes, int offset, int length) {
    myBytes = bytes;
    myOffset = offset;
    myLength = length;
  }

  public int length() {
    return myLength;
  }

  public byte byteAt(int index) {
    return myBytes[myOffset + index];
  }

  public @NotNull ByteSequence subSequence(int start, int end) {
    return new ByteSequence(myBytes, myOffset + start, end - start);
  }

  public byte @NotNull [] toBytes() {
    return Arrays.copyOfRange(myBytes, myOffset, myOffset + myLength);
  }
}
