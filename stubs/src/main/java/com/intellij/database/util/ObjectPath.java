// Stand-in for the host database tool's ObjectPath: the names from a database object up to its root.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record ObjectPath(@NotNull String name, @Nullable ObjectPath parent) {
  /** The path of the object and its parents. */
  public static @NotNull ObjectPath of(@NotNull DasObject object) {
    DasObject parent = object.getDasParent();
    return new ObjectPath(object.getName(), parent == null ? null : of(parent));
  }
}
