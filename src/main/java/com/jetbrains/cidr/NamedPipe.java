package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A named pipe opened on a host machine, addressed by its path there.
 */
public interface NamedPipe extends Closeable {
  @NotNull String getName();

  /**
   * Writes into the pipe (for a pipe the other side reads from).
   */
  @NotNull OutputStream getOutputStream() throws IOException;
}
