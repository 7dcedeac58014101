// Stand-in for the host platform's OutputReader: reads a stream on a pooled thread and hands its text on until stopped.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class OutputReader extends BaseOutputReader {
  private final Reader myReader;
  private final char[] myBuffer = new char[8192];
  private volatile boolean myStopped;
  private final Future<?> myFuture;

  public OutputReader(@NotNull Reader reader) {
    myReader = reader;
    myFuture = executeOnPooledThread(this::run);
  }

  private void run() {
    try {
      while (!myStopped) {
        if (!readAvailable()) Thread.sleep(20);
      }
      readAvailable();
      myReader.close();
    }
    catch (InterruptedException | IOException ignored) {
    }
  }

  private synchronized boolean readAvailable() throws IOException {
    boolean read = false;
    while (myReader.ready()) {
      int n = myReader.read(myBuffer);
      if (n <= 0) break;
      onTextAvailable(new String(myBuffer, 0, n));
      read = true;
    }
    return read;
  }

  /** Hands on what the stream holds now. */
  public void readFully() throws InterruptedException {
    try {
      readAvailable();
    }
    catch (IOException ignored) {
    }
  }

  public void stop() {
    myStopped = true;
  }

  public void waitFor() throws InterruptedException {
    try {
      myFuture.get();
    }
    catch (ExecutionException ignored) {
    }
  }

  protected abstract void onTextAvailable(@NotNull String text);

  protected abstract Future<?> executeOnPooledThread(Runnable runnable);
}
