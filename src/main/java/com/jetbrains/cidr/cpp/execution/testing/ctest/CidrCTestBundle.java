/*
 * Resolves the CTest support's user-visible messages through a single private instance. message
 * formats the text right away with its parameters; messagePointer returns a Supplier that resolves
 * it only when asked, so the current language at that time is used.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the CTest support, backed by the "messages.CidrCTestBundle" resource.
 */
public final class CidrCTestBundle extends DynamicBundle {
  /**
   * The PropertyKey annotations refer to this constant, so keys are checked against the same
   * resource.
   */
  @NonNls private static final String BUNDLE = "messages.CidrCTestBundle";
  private static final CidrCTestBundle INSTANCE = new CidrCTestBundle();

  private CidrCTestBundle() { super(CidrCTestBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
