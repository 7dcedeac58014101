// Stand-in for the host database tool's SearchPath: the namespaces names are looked up in, in order.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record SearchPath(@NotNull List<ObjectPath> elements) {
  public static @NotNull SearchPath of(@NotNull ObjectPath path) {
    return new SearchPath(List.of(path));
  }

  public static @NotNull SearchPath of(@NotNull List<ObjectPath> paths) {
    return new SearchPath(List.copyOf(paths));
  }

  /** The first namespace, where new objects go. */
  public @NotNull ObjectPath getCurrent() {
    return elements.get(0);
  }
}
