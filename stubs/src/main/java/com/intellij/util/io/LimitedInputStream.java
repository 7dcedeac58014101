// Stand-in for the host platform's LimitedInputStream: reads at most a given number of bytes of another stream.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
  private int myRemaining;

  public LimitedInputStream(@NotNull InputStream in, int readLimit) {
    super(in);
    myRemaining = readLimit;
  }

  @Override
  public int read() throws IOException {
    if (myRemaining <= 0) return -1;
    int b = super.read();
    if (b >= 0) myRemaining--;
    return b;
  }

  @Override
  public int read(byte @NotNull [] b, int off, int len) throws IOException {
    if (myRemaining <= 0) return -1;
    int n = super.read(b, off, Math.min(len, myRemaining));
    if (n > 0) myRemaining -= n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = super.skip(Math.min(n, myRemaining));
    myRemaining -= (int)skipped;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    return Math.min(super.available(), myRemaining);
  }

  /** Closing leaves the underlying stream open, as the rest of it belongs to the caller. */
  @Override
  public void close() {
  }
}
