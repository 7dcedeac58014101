// Stand-in for the host platform's IdeBundle: messages of messages/IdeBundle.properties.
package com.intellij.ide;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class IdeBundle extends DynamicBundle {
  private static final IdeBundle INSTANCE = new IdeBundle();

  private IdeBundle() {
    super(IdeBundle.class, "messages.IdeBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  public static @NotNull java.util.function.Supplier<String> messagePointer(@NotNull String key, Object @NotNull ... params) {
    return () -> message(key, params);
  }
}
