// Stand-in for the Swift language engine's SwiftCachedResolveIOCache: the cache of resolved Swift modules kept on disk; no Swift engine runs here, so it holds nothing.
package com.jetbrains.swift.codeinsight.resolve.cached;

import org.jetbrains.annotations.NotNull;

public final class SwiftCachedResolveIOCache {
  private static final SwiftCachedResolveIOCache INSTANCE = new SwiftCachedResolveIOCache();

  private SwiftCachedResolveIOCache() {
  }

  public static @NotNull SwiftCachedResolveIOCache getInstance() {
    return INSTANCE;
  }
}
