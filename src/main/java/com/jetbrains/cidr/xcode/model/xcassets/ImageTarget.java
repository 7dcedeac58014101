/*
 * Holds an image set type and a name together with the spec templates for that target. All three
 * are set once in the constructor and only read afterwards.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ImageTarget {

  @NotNull final private ImageSetType myType;
  @NotNull final private String myName;
  @NotNull final private Collection<ImageSpecTemplate> myImageSpecTemplates;

  public ImageTarget(@NotNull ImageSetType type, @NotNull String name, @NotNull Collection<ImageSpecTemplate> imageSpecTemplates) {
    myType = type;
    myName = name;
    // The collection is stored as given, and getImageSpecTemplates returns this same instance, so
    // later changes to it by either side are seen by both.
    myImageSpecTemplates = imageSpecTemplates;
  }

  @NotNull
  public @NlsSafe String getName() {
    return myName;
  }

  @NotNull
  public Collection<ImageSpecTemplate> getImageSpecTemplates() {
    return myImageSpecTemplates;
  }

  @NotNull
  public ImageSetType getType() {
    return myType;
  }
}
