/*
 * Pairs the variant templates of an image set type with a map from each target to the targets it
 * forbids. The keys of that map also serve as the full target list that ImageSet checks for
 * matches. getForbiddenTargets tells ImageSet which targets to turn off after one is selected.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageVariantTemplate;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ImageSetTypeInfo {
  @NotNull private final List<ImageVariantTemplate> myTemplates;
  @NotNull private final MultiMap<ImageTarget, ImageTarget> myTargetToForbiddenTargets;

  public ImageSetTypeInfo(@NotNull List<ImageVariantTemplate> templates,
                          @NotNull MultiMap<ImageTarget, ImageTarget> targetToForbiddenTargets) {
    myTemplates = templates;
    myTargetToForbiddenTargets = targetToForbiddenTargets;
  }

  @NotNull
  public Collection<ImageTarget> getTargets() {
    // Only targets entered as keys in the forbidden-target map are ever reported.
    final Set<ImageTarget> targets = myTargetToForbiddenTargets.keySet();
    return targets;
  }

  @NotNull
  public Collection<ImageVariantTemplate> getTemplates() {
    return myTemplates;
  }

  @NotNull
  public Collection<ImageTarget> getForbiddenTargets(@NotNull ImageTarget target) {
    // An unknown target gives an empty collection.
    final Collection<ImageTarget> result = myTargetToForbiddenTargets.get(target);
    return result;
  }
}
