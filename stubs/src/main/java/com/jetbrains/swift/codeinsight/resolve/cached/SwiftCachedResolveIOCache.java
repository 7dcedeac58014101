// Stand-in for the Swift language engine's SwiftCachedResolveIOCache: the application service keeping resolved Swift references on disk.
package com.jetbrains.swift.codeinsight.resolve.cached;

import com.intellij.openapi.application.ApplicationManager;

public interface SwiftCachedResolveIOCache {
  static SwiftCachedResolveIOCache getInstance() {
    return ApplicationManager.getApplication().getService(SwiftCachedResolveIOCache.class);
  }
}
