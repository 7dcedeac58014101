/*
 * Resolves Boost.Test UI messages by key from the bundle resource; one private instance handles
 * every lookup made through the static message method.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the Boost.Test support, backed by the "messages.CidrBoostBundle" resource.
 */
public final class CidrBoostBundle extends DynamicBundle {
  /**
   * The PropertyKey annotation on message names this same resource, so keys can be checked against
   * it.
   */
  @NonNls private static final String BUNDLE = "messages.CidrBoostBundle";
  private static final CidrBoostBundle INSTANCE = new CidrBoostBundle();

  private CidrBoostBundle() { super(CidrBoostBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
