// Stand-in for the host platform's Experiments: experimental features switched on by the user; none is on here.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class Experiments {
  private static final Experiments INSTANCE = new Experiments();

  public static @NotNull Experiments getInstance() {
    return INSTANCE;
  }

  public boolean isFeatureEnabled(@NotNull String featureId) {
    return false;
  }
}
