// Stand-in for the host platform's PluginId: the identifier of a plugin.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginId {
  private static final Map<String, PluginId> ourIds = new ConcurrentHashMap<>();

  private final String myIdString;

  private PluginId(@NotNull String idString) {
    myIdString = idString;
  }

  public static @NotNull PluginId getId(@NotNull String idString) {
    return ourIds.computeIfAbsent(idString, PluginId::new);
  }

  public @NotNull String getIdString() {
    return myIdString;
  }

  @Override
  public String toString() {
    return myIdString;
  }
}
