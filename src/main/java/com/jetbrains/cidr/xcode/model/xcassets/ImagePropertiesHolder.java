/*
 * Read access to an image's properties by name; getString may return null and getBool returns a
 * plain boolean.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImagePropertiesHolder {

  @Nullable
  @NlsSafe
  String getString(@NotNull String name);

  boolean getBool(@NotNull String name);

  boolean hasProperty(@NotNull String name);
}
