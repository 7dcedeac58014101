/*
 * Matches an image spec when its "unassigned" flag is on the wanted side and every property
 * template accepts it; with an empty list, only the flag decides.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ImageSpecTemplate {
  @NotNull private final List<ImagePropertyTemplate> myPropertyTemplates;

  public ImageSpecTemplate(@NotNull List<ImagePropertyTemplate> propertyTemplates) {
    myPropertyTemplates = propertyTemplates;
  }

  public boolean matches(@NotNull ImagePropertiesHolder holder, boolean matchAssigned) {
    // With matchAssigned true, a holder flagged unassigned is rejected; with false, only a holder
    // flagged unassigned can pass.
    if (holder.getBool("unassigned") == matchAssigned) {
      return false;
    }

    for(ImagePropertyTemplate propertyTemplate: myPropertyTemplates) {
      if (!propertyTemplate.matches(holder)) {
        return false;
      }
    }
    return true;
  }

  public void fillWithDefaultValues(@NotNull Map<String, String> data) {
    // A later put on the same key wins.
    for(ImagePropertyTemplate propertyTemplate: myPropertyTemplates) {
      propertyTemplate.fillWithDefaultValues(data);
    }
  }
}
