/*
 * Looks up the C/C++ texts through one private instance. message formats the text right away with
 * its parameters, while messagePointer returns a supplier that resolves the text only when it is
 * called.
 */
package com.jetbrains.cidr;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Message bundle shared by the C/C++ tools, backed by the "messages.CidrBundle" resource.
 */
public final class CidrBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.CidrBundle";
  private static final CidrBundle INSTANCE = new CidrBundle();

  private CidrBundle() { super(CidrBundle.class, BUNDLE); }

  @NotNull
  public static @Nls String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  @NotNull
  public static Supplier<@Nls String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getLazyMessage(key, params);
  }
}
