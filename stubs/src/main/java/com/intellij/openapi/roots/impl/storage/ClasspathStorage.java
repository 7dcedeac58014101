// Stand-in for the host platform's ClasspathStorage: the class path storage providers by id (none registered here).
package com.intellij.openapi.roots.impl.storage;

import com.intellij.openapi.roots.impl.storage.ClasspathStorageProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClasspathStorage {
  private ClasspathStorage() {
  }

  public static @Nullable ClasspathStorageProvider getProvider(@NotNull String type) {
    return null;
  }
}
