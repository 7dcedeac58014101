/*
 * Holds a run configuration's executable as a target or a path, never both: each constructor sets
 * one field and leaves the other null. equals and hashCode compare both fields.
 */
package com.jetbrains.cidr.execution;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program a run configuration starts: either the output of a build target or a file path.
 */
public final class ExecutableData {
  public final @Nullable BuildTargetData target;
  public final @Nullable String path;

  public ExecutableData(@NotNull BuildTargetData target) {
    this.target = target;
    this.path = null;
  }

  public ExecutableData(@NotNull String path) {
    this.target = null;
    this.path = path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ExecutableData)) return false;
    ExecutableData that = (ExecutableData)o;
    return Objects.equals(target, that.target) && Objects.equals(path, that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(target, path);
  }

  @Override
  public String toString() {
    // Shows the path when set, otherwise the target's string, which is "null" if neither is set.
    return path != null ? path : String.valueOf(target);
  }
}
