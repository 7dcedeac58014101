// Stand-in for the host platform's OptionsBundle: messages of messages/OptionsBundle.properties.
package com.intellij.openapi.options;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class OptionsBundle extends DynamicBundle {
  private static final OptionsBundle INSTANCE = new OptionsBundle();

  private OptionsBundle() {
    super(OptionsBundle.class, "messages.OptionsBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
