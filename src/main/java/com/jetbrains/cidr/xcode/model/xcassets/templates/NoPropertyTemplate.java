/*
 * Requires an image to lack a given property: the holder matches only when it has no such
 * property.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NoPropertyTemplate implements ImagePropertyTemplate {
  @NotNull private final String myProperty;

  public NoPropertyTemplate(@NotNull String property) {
    myProperty = property;
  }

  @Override
  public boolean matches(@NotNull ImagePropertiesHolder properties) {
    return !properties.hasProperty(myProperty);
  }

  /**
   * Adds nothing, because leaving the property out is what makes a new image match.
   */
  @Override
  public void fillWithDefaultValues(@NotNull Map<String, String> data) {
  }
}
