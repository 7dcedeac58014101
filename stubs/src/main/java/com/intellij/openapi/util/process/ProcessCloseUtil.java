// Stand-in for the host platform's ProcessCloseUtil: ends a process and closes its streams.
package com.intellij.openapi.util.process;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.IOException;

public final class ProcessCloseUtil {
  private ProcessCloseUtil() {
  }

  public static void close(@NotNull Process process) {
    process.destroy();
    for (Closeable stream : new Closeable[]{process.getOutputStream(), process.getInputStream(), process.getErrorStream()}) {
      try {
        stream.close();
      }
      catch (IOException ignored) {
      }
    }
  }
}
