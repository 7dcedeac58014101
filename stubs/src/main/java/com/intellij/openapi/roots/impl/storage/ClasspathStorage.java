// Stand-in for the host platform's ClasspathStorage: the class path storage providers by id, as they were registered.
package com.intellij.openapi.roots.impl.storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClasspathStorage {
  private static final Map<String, ClasspathStorageProvider> PROVIDERS = new ConcurrentHashMap<>();

  private ClasspathStorage() {
  }

  public static @Nullable ClasspathStorageProvider getProvider(@NotNull String type) {
    return PROVIDERS.get(type);
  }

  public static void registerProvider(@NotNull ClasspathStorageProvider provider) {
    PROVIDERS.putIfAbsent(provider.getID(), provider);
  }
}
