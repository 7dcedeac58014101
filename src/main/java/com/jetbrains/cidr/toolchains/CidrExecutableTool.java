/*
 * Keeps a tool's executable file and leaves reading its version to subclasses. Two tools are equal
 * only when they are of the same concrete class and have equal executable files, and hashing and
 * the string form use the same pair.
 */
package com.jetbrains.cidr.toolchains;

import com.intellij.execution.ExecutionException;
import com.jetbrains.cidr.ToolVersion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Objects;

/**
 * A tool of a toolchain given by its executable, which can tell its version.
 */
public abstract class CidrExecutableTool {
  protected final @NotNull File myExecutable;

  protected CidrExecutableTool(@NotNull File executable) {
    myExecutable = executable;
  }

  public @NotNull File getExecutable() {
    return myExecutable;
  }

  public @NotNull String getExecutablePath() {
    return myExecutable.getPath();
  }

  public abstract @Nullable String readVersion() throws ExecutionException;

  public abstract @Nullable ToolVersion readToolVersion();

  @Override
  public boolean equals(Object o) {
    // Comparing classes rather than using instanceof keeps two different subclasses with the same
    // executable unequal, which matches hashCode mixing in the class.
    return o != null && o.getClass() == getClass() && myExecutable.equals(((CidrExecutableTool)o).myExecutable);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), myExecutable);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myExecutable + ")";
  }
}
