/*
 * Resolves localized messages of external-system projects from the messages.ExternalBundle
 * resource through one shared instance. message() formats the text at once; messagePointer()
 * returns a Supplier that looks the text up only when asked.
 */
package com.jetbrains.cidr.external.system;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the external-system projects (project reloads, compiler info collection).
 */
public final class ExternalBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.ExternalBundle";

  private static final ExternalBundle INSTANCE = new ExternalBundle();

  private ExternalBundle() {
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
    // Because the lookup is deferred, the text follows a language change made after the supplier
    // was created.
    return INSTANCE.getLazyMessage(key, params);
  }
}
