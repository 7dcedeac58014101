// Stand-in for pty4j's Unix pseudo-terminal: a pseudo-terminal opened through the C library (posix_openpt);
// where none can be opened, creating one fails.
package com.pty4j.unix;

import com.pty4j.WinSize;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class Pty {
  private final int myMaster;
  private final String mySlaveName;
  private volatile boolean myClosed;

  public Pty() throws IOException {
    LibC libc = libc();
    int master = libc.posix_openpt(2 /* O_RDWR */ | (Platform.isMac() ? 0x20000 : 0x100) /* O_NOCTTY */);
    if (master < 0) throw new IOException("Cannot open a pseudo-terminal");
    String slave = libc.grantpt(master) == 0 && libc.unlockpt(master) == 0 ? libc.ptsname(master) : null;
    if (slave == null) {
      libc.close(master);
      throw new IOException("Cannot open a pseudo-terminal");
    }
    myMaster = master;
    mySlaveName = slave;
  }

  public String getSlaveName() {
    return mySlaveName;
  }

  /** What the program writes to the terminal. */
  public InputStream getInputStream() {
    return new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (myClosed) return -1;
        byte[] buffer = new byte[len];
        long n = libc().read(myMaster, buffer, new NativeLong(len)).longValue();
        if (n <= 0) return -1; // EIO once the program side is closed
        System.arraycopy(buffer, 0, b, off, (int)n);
        return (int)n;
      }

      @Override
      public void close() {
        Pty.this.close();
      }
    };
  }

  /** What the program reads from the terminal. */
  public OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        if (myClosed) throw new IOException("The pseudo-terminal is closed");
        byte[] rest = java.util.Arrays.copyOfRange(b, off, off + len);
        while (rest.length > 0) {
          long n = libc().write(myMaster, rest, new NativeLong(rest.length)).longValue();
          if (n < 0) throw new IOException("Cannot write to the pseudo-terminal");
          rest = java.util.Arrays.copyOfRange(rest, (int)n, rest.length);
        }
      }

      @Override
      public void close() {
        Pty.this.close();
      }
    };
  }

  public boolean isClosed() {
    return myClosed;
  }

  public void setWindowSize(WinSize winSize, Object unused) throws IOException {
    if (myClosed) throw new IOException("The pseudo-terminal is closed");
    WinSizeStruct size = new WinSizeStruct();
    size.ws_col = (short)winSize.getColumns();
    size.ws_row = (short)winSize.getRows();
    long request = Platform.isMac() ? 0x80087467L : 0x5414L; // TIOCSWINSZ
    if (libc().ioctl(myMaster, new NativeLong(request), size) != 0) {
      throw new IOException("Cannot set the size of the pseudo-terminal");
    }
  }

  public synchronized void close() {
    if (myClosed) return;
    myClosed = true;
    libc().close(myMaster);
  }

  private static LibC ourLibC;

  private static synchronized LibC libc() {
    if (ourLibC == null) ourLibC = Native.load("c", LibC.class);
    return ourLibC;
  }

  @SuppressWarnings("unused")
  public static class WinSizeStruct extends Structure {
    public short ws_row;
    public short ws_col;
    public short ws_xpixel;
    public short ws_ypixel;

    @Override
    protected List<String> getFieldOrder() {
      return List.of("ws_row", "ws_col", "ws_xpixel", "ws_ypixel");
    }
  }

  private interface LibC extends Library {
    int posix_openpt(int flags);

    int grantpt(int fd);

    int unlockpt(int fd);

    String ptsname(int fd);

    NativeLong read(int fd, byte[] buffer, NativeLong count);

    NativeLong write(int fd, byte[] buffer, NativeLong count);

    int ioctl(int fd, NativeLong request, WinSizeStruct size);

    int close(int fd);
  }
}
