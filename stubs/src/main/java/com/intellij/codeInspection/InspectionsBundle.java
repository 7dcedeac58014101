// Stand-in for the host platform's InspectionsBundle: messages of messages/InspectionsBundle.properties.
package com.intellij.codeInspection;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class InspectionsBundle extends DynamicBundle {
  private static final InspectionsBundle INSTANCE = new InspectionsBundle();

  private InspectionsBundle() {
    super(InspectionsBundle.class, "messages.InspectionsBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  public static @NotNull Supplier<String> messagePointer(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
