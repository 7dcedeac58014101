/*
 * Resolves localized build and run messages from the messages.CidrRunnerBundle resource bundle
 * through one shared instance, either as formatted text now or as a supplier.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the build and run machinery.
 */
public final class CidrRunnerBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.CidrRunnerBundle";

  /**
   * Created once when the class loads; the private constructor prevents any other instance.
   */
  private static final CidrRunnerBundle INSTANCE = new CidrRunnerBundle();

  private CidrRunnerBundle() {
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
    // The text is looked up when the supplier is called rather than at this call.
    return INSTANCE.getLazyMessage(key, params);
  }
}
