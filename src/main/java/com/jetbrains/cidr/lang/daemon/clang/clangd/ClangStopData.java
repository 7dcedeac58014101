package com.jetbrains.cidr.lang.daemon.clang.clangd;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * What stopping a clangd service leaves: the future exit code of its process and what kills the
 * process when it does not exit in time.
 */
public final class ClangStopData {
  /**
   * For a service that was never started: exit code 0 and nothing to kill.
   */
  public static final ClangStopData EMPTY = new ClangStopData(CompletableFuture.completedFuture(0), () -> { });

  @NotNull public final Future<Integer> exitCode;
  @NotNull public final Runnable killRunnable;

  public ClangStopData(@NotNull Future<Integer> exitCode, @NotNull Runnable killRunnable) {
    this.exitCode = exitCode;
    this.killRunnable = killRunnable;
  }
}
