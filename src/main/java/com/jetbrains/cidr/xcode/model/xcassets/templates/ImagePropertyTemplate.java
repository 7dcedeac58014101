/*
 * The contract for one property rule: test whether a holder satisfies it, and write the entries a
 * new image needs to satisfy it.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ImagePropertyTemplate {
  boolean matches(@NotNull ImagePropertiesHolder properties);

  void fillWithDefaultValues(@NotNull Map<String, String> data);
}
