// Stand-in for the host platform's DirectoryProjectGeneratorBase: the base of the new-project wizard's generators.
package com.intellij.platform;

import org.jetbrains.annotations.NotNull;

public abstract class DirectoryProjectGeneratorBase<T> implements DirectoryProjectGenerator<T> {
  public @NotNull String getGroupName() {
    return getName();
  }

  public int getGroupOrder() {
    return 0;
  }
}
