/*
 * Resolves user-visible Cocoa messages from the messages.CocoaBundle resource bundle through one
 * shared instance, either at once or as a deferred supplier.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class CocoaBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.CocoaBundle";
  private static final CocoaBundle INSTANCE = new CocoaBundle();

  private CocoaBundle() { super(BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // The lookup waits until get is called on the returned supplier, which suits values built
    // before the text is shown.
    return INSTANCE.getLazyMessage(key, params);
  }
}
