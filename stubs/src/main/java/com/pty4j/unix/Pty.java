// Stand-in for pty4j's Unix pseudo-terminal: no pseudo-terminal can be opened, so creating one fails.
package com.pty4j.unix;

import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Pty {
  public Pty() throws IOException {
    throw new IOException("Pseudo-terminals are not available");
  }

  public String getSlaveName() {
    return null;
  }

  public InputStream getInputStream() {
    return InputStream.nullInputStream();
  }

  public OutputStream getOutputStream() {
    return OutputStream.nullOutputStream();
  }

  public boolean isClosed() {
    return true;
  }

  public void setWindowSize(WinSize winSize, Object unused) throws IOException {
  }
}
