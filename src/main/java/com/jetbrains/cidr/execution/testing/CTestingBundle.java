/*
 * Gives the test support's localized strings by key from the messages.CTestingBundle resource
 * through one shared instance. message formats the text with the params at once; messagePointer
 * returns a Supplier that formats it only when called.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the test support, backed by the "messages.CTestingBundle" resource.
 */
public final class CTestingBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.CTestingBundle";
  private static final CTestingBundle INSTANCE = new CTestingBundle();

  /**
   * Private, so INSTANCE is the only bundle object.
   */
  private CTestingBundle() { super(CTestingBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
