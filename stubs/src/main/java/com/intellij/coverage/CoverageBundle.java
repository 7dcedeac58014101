// Stand-in for the host platform's CoverageBundle: messages of messages/CoverageBundle.properties.
package com.intellij.coverage;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class CoverageBundle extends DynamicBundle {
  private static final CoverageBundle INSTANCE = new CoverageBundle();

  private CoverageBundle() {
    super(CoverageBundle.class, "messages.CoverageBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
