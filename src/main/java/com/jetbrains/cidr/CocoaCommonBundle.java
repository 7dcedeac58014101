/*
 * Gives typed access to localized strings in the messages.CocoaCommonBundle resource bundle
 * through one shared DynamicBundle instance.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class CocoaCommonBundle {
  @NonNls public static final String BUNDLE = "messages.CocoaCommonBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(CocoaCommonBundle.class, BUNDLE);

  private CocoaCommonBundle() {
  }

  public static @NotNull @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Looks up key and formats it with params right away.
    return INSTANCE.getMessage(key, params);
  }

  @SuppressWarnings("unused")
  public static @NotNull Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Returns a Supplier that defers the lookup and formatting until get is called.
    return INSTANCE.getLazyMessage(key, params);
  }
}
