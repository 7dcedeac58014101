/*
 * Resolves doctest UI messages by key from the bundle resource through one private instance.
 * message formats the text at once, while messagePointer returns a supplier that formats it only
 * when it is called.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the doctest support, backed by the "messages.CidrDoctestBundle" resource.
 */
public final class CidrDoctestBundle extends DynamicBundle {
  /**
   * The PropertyKey annotations on both methods name this same resource, so keys can be checked
   * against it.
   */
  @NonNls private static final String BUNDLE = "messages.CidrDoctestBundle";
  private static final CidrDoctestBundle INSTANCE = new CidrDoctestBundle();

  private CidrDoctestBundle() { super(CidrDoctestBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Nothing is looked up here; the text is produced each time the supplier is called.
    return INSTANCE.getLazyMessage(key, params);
  }
}
