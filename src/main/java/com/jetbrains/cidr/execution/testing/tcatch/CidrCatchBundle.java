/*
 * Resolves localized Catch messages: message() looks its key up in the messages.CidrCatchBundle
 * resource through one shared bundle instance and fills in the given parameters.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle of the Catch support, backed by the "messages.CidrCatchBundle" resource.
 */
public final class CidrCatchBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.CidrCatchBundle";
  /**
   * Created once when the class loads; every message() call goes through it.
   */
  private static final CidrCatchBundle INSTANCE = new CidrCatchBundle();

  private CidrCatchBundle() { super(CidrCatchBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
