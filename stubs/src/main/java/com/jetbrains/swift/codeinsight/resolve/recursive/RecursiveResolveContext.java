// Stand-in for the Swift language engine's RecursiveResolveContext: results computed while resolving, cached by key and kind.
package com.jetbrains.swift.codeinsight.resolve.recursive;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class RecursiveResolveContext {
  private final Map<Pair<Object, CacheKind>, Object> myCache = new ConcurrentHashMap<>();

  /** The value cached under the key and kind; computed and kept on the first request. */
  @SuppressWarnings("unchecked")
  public <T> T cacheOrGet(@NotNull Object key, @NotNull CacheKind kind, @NotNull Supplier<T> compute) {
    return (T)myCache.computeIfAbsent(Pair.create(key, kind), k -> compute.get());
  }
}
