package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import org.jetbrains.annotations.Nullable;

/**
 * Starts a clangd and connects to it; null when it could not be started.
 */
public interface ServerConnectionProvider {
  @Nullable
  ServerConnection create();
}
