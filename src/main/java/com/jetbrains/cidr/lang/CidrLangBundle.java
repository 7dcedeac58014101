/*
 * Looks up the texts of the C-family language support in the messages.CidrLangBundle resource
 * through one shared instance, either at once as a formatted string or later through a supplier.
 */
package com.jetbrains.cidr.lang;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the C-family language support.
 */
public final class CidrLangBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.CidrLangBundle";

  /**
   * Made when the class loads; the private constructor keeps it the only instance, so both static
   * methods read the same bundle.
   */
  private static final CidrLangBundle INSTANCE = new CidrLangBundle();

  private CidrLangBundle() {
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
    return INSTANCE.getLazyMessage(key, params);
  }
}
