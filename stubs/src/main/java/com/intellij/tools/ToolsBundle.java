// Stand-in for the host platform's ToolsBundle: messages of messages/ToolsBundle.properties.
package com.intellij.tools;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class ToolsBundle extends DynamicBundle {
  private static final ToolsBundle INSTANCE = new ToolsBundle();

  private ToolsBundle() {
    super(ToolsBundle.class, "messages.ToolsBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
