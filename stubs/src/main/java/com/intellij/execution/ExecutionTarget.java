// Stand-in for the host platform's ExecutionTarget: where a run configuration is run (a device, a simulator, the local machine).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ExecutionTarget {
  public abstract @NotNull String getId();

  public abstract @NotNull String getDisplayName();

  public abstract @Nullable Icon getIcon();

  public abstract boolean canRun(@NotNull RunConfiguration configuration);

  /** The group the target is listed under; null for none. */
  public @Nullable String getGroupName() {
    return null;
  }

  public boolean isReady() {
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && getClass() == obj.getClass() && getId().equals(((ExecutionTarget)obj).getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }
}
