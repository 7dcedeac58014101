// Stand-in for the Swift language engine's CacheKind: what a resolve context caches under a key.
package com.jetbrains.swift.codeinsight.resolve.recursive;

public enum CacheKind {
  resolve
}
