package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.client;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

/**
 * Computes a server answer's value on the first get and keeps it for the later ones.
 */
public final class CachingSupplier implements Supplier<Object> {
  private final @NotNull Supplier<?> myCompute;
  private volatile boolean myComputed;
  private Object myValue;

  public CachingSupplier(@NotNull Supplier<?> compute) {
    myCompute = compute;
  }

  @Override
  public synchronized Object get() {
    if (!myComputed) {
      myValue = myCompute.get();
      myComputed = true;
    }
    return myValue;
  }
}
