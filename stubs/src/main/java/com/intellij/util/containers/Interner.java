// Stand-in for the host platform's Interner: hands back one shared instance for equal values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class Interner<T> {
  public abstract @NotNull T intern(@NotNull T name);

  public abstract void clear();

  public abstract @NotNull Set<T> getValues();
}
