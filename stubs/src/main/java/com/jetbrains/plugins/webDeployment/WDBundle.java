// Stand-in for the web deployment plug-in's WDBundle: its messages (the key, then the parameters).
package com.jetbrains.plugins.webDeployment;

import org.jetbrains.annotations.NotNull;

public final class WDBundle {
  private WDBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    StringBuilder text = new StringBuilder(key);
    for (Object param : params) text.append(' ').append(param);
    return text.toString();
  }
}
