/*
 * Looks up the Google Test support's localized messages: one shared instance reads the
 * "messages.CidrGoogleBundle" resource, and message returns the text of a key filled with the
 * given parameters.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the Google Test support, backed by the "messages.CidrGoogleBundle" resource.
 */
public final class CidrGoogleBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.CidrGoogleBundle";
  /**
   * Built once when the class loads; the private constructor keeps it the only instance.
   */
  private static final CidrGoogleBundle INSTANCE = new CidrGoogleBundle();

  private CidrGoogleBundle() { super(CidrGoogleBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
