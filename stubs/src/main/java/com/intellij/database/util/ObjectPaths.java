// Stand-in for the host database tool's ObjectPaths: helpers over object paths.
package com.intellij.database.util;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class ObjectPaths {
  private ObjectPaths() {
  }

  /** The search path of the one namespace; none when there is no namespace. */
  public static @Nullable SearchPath searchPathOf(@Nullable ObjectPath namespace) {
    return namespace == null ? null : new SearchPath(List.of(namespace));
  }
}
