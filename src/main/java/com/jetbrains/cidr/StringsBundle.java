/*
 * Resolves localized text from the messages.CidrStringsBundle resource bundle through one shared
 * instance; message returns the formatted text at once, while messagePointer returns a supplier
 * that looks the text up only when asked.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Localized text messages from this bundle are resolved via a call to {@link StringsBundle#message}.
 */
public final class StringsBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.CidrStringsBundle";

  /**
   * Created once when the class loads; the private constructor keeps every lookup on this single
   * instance.
   */
  private static final StringsBundle INSTANCE = new StringsBundle();

  private StringsBundle() {
    super(BUNDLE);
  }

  @NotNull
  @Nls
  public static String message(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key,
                                                     Object @NotNull ... params) {
    // The lookup is deferred until the supplier's get is called, so the supplier can be built
    // before the text is needed.
    return INSTANCE.getLazyMessage(key, params);
  }
}
