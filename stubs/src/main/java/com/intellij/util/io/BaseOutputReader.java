// Stand-in for the host platform's BaseOutputReader: how a process's output is read.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only the read options here, while the platform class also does the reading itself.
 */
public abstract class BaseOutputReader {
  public static class Options {
    public static final Options BLOCKING = new Options(true, false);
    public static final Options NON_BLOCKING = new Options(false, false);

    private final boolean myBlocking;
    private final boolean myTerminal;

    protected Options(boolean blocking, boolean terminal) {
      myBlocking = blocking;
      myTerminal = terminal;
    }

    public boolean policy() {
      return myBlocking;
    }

    public boolean isTerminal() {
      return myTerminal;
    }

    public static @NotNull Options forTerminalPtyProcess() {
      return new Options(false, true);
    }

    public static @NotNull Options forMostlySilentProcess() {
      return NON_BLOCKING;
    }
  }
}
