/*
 * Creates a Windows named pipe through kernel32 calls bound with JNA and writes into it through an
 * output stream, while another program opens the pipe by its name. The pipe allows one instance in
 * outbound byte mode. Connecting waits for the first write, which blocks in ConnectNamedPipe until
 * the other side opens the name. myConnected and myClosed are shared between writers and close.
 * connect is synchronized, so only one writer waits there.
 */
package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.NamedPipe;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A Windows named pipe ({@code \\.\pipe\...}) this process writes into, e.g. the standard input of a program
 * a debugger starts with {@code < pipe}. The program's side connects when it opens the pipe's name.
 */
public final class WinPipe implements NamedPipe {
  /**
   * With outbound access, this process only writes and the other end only reads.
   */
  private static final int PIPE_ACCESS_OUTBOUND = 0x00000002;
  private static final int PIPE_TYPE_BYTE_WAIT = 0x00000000;
  /**
   * ConnectNamedPipe fails with this code when the client opened the pipe between its creation and
   * the connect call, which still means connected.
   */
  private static final int ERROR_PIPE_CONNECTED = 535;
  private static final int BUFFER_SIZE = 4096;

  private final @NotNull String myName;
  private final @NotNull Pointer myHandle;
  private volatile boolean myConnected;
  private volatile boolean myClosed;

  private WinPipe(@NotNull String name, @NotNull Pointer handle) {
    myName = name;
    myHandle = handle;
  }

  /**
   * Creates a pipe named after {@code purpose} (and made unique) for this process to write into.
   */
  public static @NotNull NamedPipe createOutboundPipe(@NotNull String purpose) throws IOException {
    // The random UUID keeps pipes with the same purpose from sharing a name, since each name
    // allows only one instance.
    String name = "\\\\.\\pipe\\cidr-" + purpose + "-" + UUID.randomUUID();
    Kernel32 kernel32 = Kernel32Holder.get();
    Pointer handle = kernel32.CreateNamedPipeW(new WString(name), PIPE_ACCESS_OUTBOUND, PIPE_TYPE_BYTE_WAIT, 1,
                                               BUFFER_SIZE, BUFFER_SIZE, 0, null);
    // CreateNamedPipeW reports failure as INVALID_HANDLE_VALUE, which is -1 as a native pointer
    // value.
    if (handle == null || Pointer.nativeValue(handle) == -1L) {
      throw new IOException("Cannot create the pipe " + name + ": error " + Native.getLastError());
    }
    return new WinPipe(name, handle);
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  /**
   * Writes into the pipe; the first write waits until the other side has opened it.
   */
  @Override
  public @NotNull OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
      }

      @Override
      public void write(byte @NotNull [] b, int off, int len) throws IOException {
        connect();
        Kernel32 kernel32 = Kernel32Holder.get();
        // A copy is made only for a slice: write(b, 2, 3) on a 10-byte array sends a 3-byte chunk
        // holding bytes 2 to 4.
        byte[] chunk = off == 0 && len == b.length ? b : java.util.Arrays.copyOfRange(b, off, off + len);
        IntByReference written = new IntByReference();
        int done = 0;
        // WriteFile may take fewer bytes than asked, so the rest is resent: 4096 of 6000 written
        // leaves 1904 for the next call.
        while (done < chunk.length) {
          byte[] rest = done == 0 ? chunk : java.util.Arrays.copyOfRange(chunk, done, chunk.length);
          if (!kernel32.WriteFile(myHandle, rest, rest.length, written, null)) {
            throw new IOException("Cannot write to the pipe " + myName + ": error " + Native.getLastError());
          }
          done += written.getValue();
        }
      }

      @Override
      public void flush() throws IOException {
        // Before the first write has connected, flush does nothing and reports no failure.
        if (myConnected && !Kernel32Holder.get().FlushFileBuffers(myHandle)) {
          throw new IOException("Cannot flush the pipe " + myName);
        }
      }

      @Override
      public void close() {
        // This closes the whole pipe, so a later write through any stream from getOutputStream
        // fails in connect.
        WinPipe.this.close();
      }
    };
  }

  private synchronized void connect() throws IOException {
    // A write after close fails here before any kernel32 call.
    if (myClosed) throw new IOException("The pipe " + myName + " is closed");
    if (myConnected) return;
    Kernel32 kernel32 = Kernel32Holder.get();
    if (!kernel32.ConnectNamedPipe(myHandle, null) && Native.getLastError() != ERROR_PIPE_CONNECTED) {
      throw new IOException("No program opened the pipe " + myName + ": error " + Native.getLastError());
    }
    myConnected = true;
  }

  /**
   * Not synchronized: a writer may hold the lock while it waits in connect for the program to open the pipe.
   */
  @Override
  public void close() {
    // A repeated close returns early, so CloseHandle runs once for a single caller.
    if (myClosed) return;
    myClosed = true;
    Kernel32Holder.get().CloseHandle(myHandle);
  }

  @SuppressWarnings("UnusedReturnValue")
  private interface Kernel32 extends Library {
    Pointer CreateNamedPipeW(WString name, int openMode, int pipeMode, int maxInstances,
                             int outBufferSize, int inBufferSize, int defaultTimeOut, Pointer securityAttributes);

    boolean ConnectNamedPipe(Pointer pipe, Pointer overlapped);

    boolean WriteFile(Pointer file, byte[] buffer, int bytesToWrite, IntByReference bytesWritten, Pointer overlapped);

    boolean FlushFileBuffers(Pointer file);

    boolean CloseHandle(Pointer handle);

  }

  /**
   * kernel32 is loaded only on first use, when a pipe is created or written. Synchronizing get
   * makes callers share one loaded instance.
   */
  private static final class Kernel32Holder {
    private static Kernel32 ourInstance;

    static synchronized @NotNull Kernel32 get() {
      if (ourInstance == null) ourInstance = Native.load("kernel32", Kernel32.class);
      return ourInstance;
    }
  }
}
