/*
 * Resolves localized workspace messages from the messages.CidrWorkspaceBundle resource bundle
 * through a single shared instance, returning either formatted text or a deferred supplier.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the C/C++ workspace and its project view actions.
 */
public final class CidrWorkspaceBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.CidrWorkspaceBundle";

  /**
   * The only instance, built at class load, since the constructor is private.
   */
  private static final CidrWorkspaceBundle INSTANCE = new CidrWorkspaceBundle();

  private CidrWorkspaceBundle() {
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
    // Lookup and formatting wait until the returned supplier is invoked.
    return INSTANCE.getLazyMessage(key, params);
  }
}
