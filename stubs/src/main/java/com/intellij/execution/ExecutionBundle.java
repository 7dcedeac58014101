// Stand-in for the host platform's ExecutionBundle: messages of messages/ExecutionBundle.properties.
package com.intellij.execution;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

/**
 * Reads messages.ExecutionBundle texts through one shared instance.
 */
public final class ExecutionBundle extends DynamicBundle {
  private static final ExecutionBundle INSTANCE = new ExecutionBundle();

  private ExecutionBundle() {
    super(ExecutionBundle.class, "messages.ExecutionBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
