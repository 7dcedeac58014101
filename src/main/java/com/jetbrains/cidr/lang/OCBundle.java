/*
 * Serves the C/C++ texts kept in the messages.OCBundle resource from a single private instance:
 * message formats the text at once, while messagePointer defers the lookup.
 */
package com.jetbrains.cidr.lang;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the C/C++ language support.
 */
public final class OCBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.OCBundle";

  private static final OCBundle INSTANCE = new OCBundle();

  private OCBundle() {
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
    // Only the key and params are captured here; the text is looked up when the supplier is asked,
    // not at this call.
    return INSTANCE.getLazyMessage(key, params);
  }
}
