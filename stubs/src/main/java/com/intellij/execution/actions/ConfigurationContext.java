// Stand-in for the host platform's ConfigurationContext: the place in the code a run configuration is made from.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationContext {
  private final @Nullable Location<?> myLocation;

  private ConfigurationContext(@Nullable Location<?> location) {
    myLocation = location;
  }

  public static @NotNull ConfigurationContext createEmptyContextForLocation(@NotNull Location<?> location) {
    return new ConfigurationContext(location);
  }

  public @Nullable Location<?> getLocation() {
    return myLocation;
  }
}
