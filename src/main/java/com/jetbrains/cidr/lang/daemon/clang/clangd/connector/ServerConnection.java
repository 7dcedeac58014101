package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

/**
 * The streams of one running clangd and the means to stop it.
 */
public interface ServerConnection {
  void stop();

  /**
   * Completes with the exit code once the server has stopped.
   */
  @NotNull
  CompletableFuture<Integer> getStopFuture();

  boolean isActive();

  @Nullable
  InputStream getInputStream();

  @Nullable
  OutputStream getOutputStream();

  @Nullable
  InputStream getErrorStream();

  /**
   * The process id of the server; -1 when it is not known.
   */
  default int getPid() {
    return -1;
  }
}
