package com.jetbrains.cidr.lang.daemon.clang.clangd;

/**
 * A function that may throw; what clangd requests hand their parse results to.
 */
@FunctionalInterface
public interface ThrowableFunction<P, R, E extends Throwable> {
  R apply(P p) throws E;
}
