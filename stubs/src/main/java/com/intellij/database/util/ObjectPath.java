// Stand-in for the host database tool's ObjectPath: the names from a database object up to its root.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class ObjectPath {
  public final @NotNull String name;
  public final @Nullable ObjectPath parent;
  public final @Nullable ObjectKind kind;

  public ObjectPath(@NotNull String name, @Nullable ObjectPath parent) {
    this(name, parent, null);
  }

  public ObjectPath(@NotNull String name, @Nullable ObjectPath parent, @Nullable ObjectKind kind) {
    this.name = name;
    this.parent = parent;
    this.kind = kind;
  }

  /** The path of the object and its parents. */
  public static @NotNull ObjectPath of(@NotNull DasObject object) {
    DasObject parent = object.getDasParent();
    return new ObjectPath(object.getName(), parent == null ? null : of(parent), object.getKind());
  }

  /** A root path of one object. */
  public static @NotNull ObjectPath create(@NotNull String name, @NotNull ObjectKind kind) {
    return new ObjectPath(name, null, kind);
  }

  /** The path of a child of this object. */
  public @NotNull ObjectPath append(@NotNull String name, @NotNull ObjectKind kind) {
    return new ObjectPath(name, this, kind);
  }

  public @NotNull String name() {
    return name;
  }

  public @Nullable ObjectPath parent() {
    return parent;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectPath p && name.equals(p.name) && Objects.equals(parent, p.parent) && kind == p.kind;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, parent, kind);
  }

  @Override
  public String toString() {
    return parent == null ? name : parent + "." + name;
  }
}
