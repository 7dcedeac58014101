/*
 * Looks up localized messages in the messages.ClionExternalSystemBundle resource bundle through
 * one shared instance. message resolves and formats the text at once, while messagePointer returns
 * a supplier that looks it up only when asked.
 */
package com.jetbrains.cidr.cpp.external.system;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of loading external-system projects.
 */
public final class ClionExternalSystemBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.ClionExternalSystemBundle";

  /**
   * Created eagerly once, and every static call goes through it.
   */
  private static final ClionExternalSystemBundle INSTANCE = new ClionExternalSystemBundle();

  private ClionExternalSystemBundle() {
    super(BUNDLE);
  }

  @NotNull
  @Nls
  public static String message(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
    // Params fill the placeholders of the message found for the key.
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key,
                                                     Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
