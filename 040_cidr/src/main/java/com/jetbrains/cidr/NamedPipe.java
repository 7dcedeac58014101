package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;

/**
 * A named pipe opened on a host machine, addressed by its path there.
 */
public interface NamedPipe extends Closeable {
  @NotNull String getName();
}
