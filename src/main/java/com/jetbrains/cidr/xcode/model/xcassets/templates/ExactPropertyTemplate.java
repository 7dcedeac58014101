/*
 * Requires one image property to hold an exact string: a holder matches only when its value equals
 * this one, and filling defaults writes this property and value.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExactPropertyTemplate implements ImagePropertyTemplate {
  @NotNull private final String myProperty;
  @NotNull private final String myValue;

  public ExactPropertyTemplate(@NotNull String property, @NotNull String value) {
    myProperty = property;
    myValue = value;
  }

  @Override
  public boolean matches(@NotNull ImagePropertiesHolder properties) {
    // If getString returns null, equals gives false, so the holder does not match.
    return myValue.equals(properties.getString(myProperty));
  }

  @Override
  public void fillWithDefaultValues(@NotNull Map<String, String> data) {
    data.put(myProperty, myValue);
  }
}
