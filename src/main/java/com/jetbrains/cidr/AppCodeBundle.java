/*
 * Gives access to localized strings in the messages.AppCodeBundle resource bundle through one
 * shared instance. message resolves the text at once with the given parameters. messagePointer
 * returns a Supplier that defers the lookup until it is called, for text that must be resolved
 * later.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class AppCodeBundle extends DynamicBundle {

  @NonNls private static final String BUNDLE = "messages.AppCodeBundle";

  private static final AppCodeBundle INSTANCE = new AppCodeBundle();

  private AppCodeBundle() {
    super(BUNDLE);
  }

  @NotNull
  @Nls
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                     Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
