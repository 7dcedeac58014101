/*
 * An immutable pairing of an image spec template with the candidate spec it matched;
 * ImageVariantTemplate.match returns these in template order.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;

import org.jetbrains.annotations.NotNull;

public class ImageSpecMatch {
  @NotNull private final ImageSpecTemplate myTemplate;
  @NotNull private final ImageSpec mySpec;

  public ImageSpecMatch(@NotNull ImageSpecTemplate template, @NotNull ImageSpec spec) {
    myTemplate = template;
    mySpec = spec;
  }

  @NotNull
  public ImageSpecTemplate getTemplate() {
    return myTemplate;
  }

  @NotNull
  public ImageSpec getSpec() {
    return mySpec;
  }
}
