/*
 * An image set entry built from a variant template and the spec matches found for it. The
 * constructor pulls the spec out of each match once, in match order, and processImageSpecs walks
 * those specs. Name and presentation text come from the template. Equality and hashing use only
 * the template, so two variants with the same template but different matches are equal.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecMatch;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageVariantTemplate;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ImageVariant implements ImageSetEntry {
  @NotNull private final ImageVariantTemplate myTemplate;
  @NotNull private final List<ImageSpecMatch> myMatches;
  @NotNull private final List<ImageSpec> myImageSpecs;

  public ImageVariant(@NotNull ImageVariantTemplate template, @NotNull List<ImageSpecMatch> matches) {
    myTemplate = template;
    myMatches = matches;
    // ContainerUtil.map builds a new list, so the specs reflect the matches at construction and
    // hold one spec per match, in the same order.
    myImageSpecs = ContainerUtil.map(matches, m->m.getSpec());
  }

  @NotNull
  public ImageVariantTemplate getTemplate() {
    return myTemplate;
  }

  @NotNull
  public List<ImageSpecMatch> getMatches() {
    return myMatches;
  }

  @NotNull
  public List<ImageSpec> getImageSpecs() {
    return myImageSpecs;
  }

  @NotNull
  public @NlsSafe String getName() {
    return myTemplate.getName();
  }

  @NotNull
  public @Nls String getPresentationText() {
    return myTemplate.getPresentationText();
  }

  @Override
  public boolean processImageSpecs(@NotNull Processor<ImageSpec> p) {
    // An empty variant has nothing to process and returns true, so callers continue with other
    // entries.
    if (myImageSpecs.isEmpty()) {
      return true;
    }

    // Stops at the first spec the processor rejects and passes false up; with three specs and a
    // rejection at the second, the third is never visited.
    for(ImageSpec s : myImageSpecs) {
      if(!p.process(s)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageVariant variant = (ImageVariant)o;

    // Matches are left out here, so equality rests on the template alone, in step with hashCode.
    if (!myTemplate.equals(variant.myTemplate)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myTemplate.hashCode();
  }

  @NonNls
  @Override
  public String toString() {
    return "ImageVariant(" + getName() + ")";
  }
}
