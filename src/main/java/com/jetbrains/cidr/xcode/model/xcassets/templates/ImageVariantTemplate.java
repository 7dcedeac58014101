/*
 * Models a named asset variant as an ordered list of image spec templates, and pairs those
 * templates with existing image specs. Unassigned is one shared instance holding a single empty
 * spec template. Spec carries a name and compares by name and template list. In match, each
 * candidate spec is paired at most once.
 */
package com.jetbrains.cidr.xcode.model.xcassets.templates;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.xcassets.MatchableImageSpec;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class ImageVariantTemplate {
  @NotNull protected final List<ImageSpecTemplate> myImageSpecTemplates;

  private ImageVariantTemplate(@NotNull List<ImageSpecTemplate> imageSpecTemplates) {
    myImageSpecTemplates = imageSpecTemplates;
  }

  @NotNull
  public final List<ImageSpecTemplate> getImageSpecTemplates() {
    return myImageSpecTemplates;
  }

  @NotNull
  @NlsSafe
  public abstract String getName();

  @NotNull
  @Nls
  public abstract String getPresentationText();

  /**
   * Greedy pairing: each template in turn takes the first unpaired candidate that passes
   * matches(spec, true). A template with no fit is skipped. Example: templates A and B with specs
   * x and y, where both fit A and only x fits B, give just [A-x], because A already took x.
   */
  @NotNull
  public List<ImageSpecMatch> match(@NotNull List<? extends MatchableImageSpec> candidateSpecs) {
    final List<ImageSpecMatch> specMatches = new ArrayList<>();

    List<ImageSpecTemplate> templates = getImageSpecTemplates();
    // The copy keeps removals off the caller's list.
    final List<MatchableImageSpec> unmatchedSpecs = new ArrayList<>(candidateSpecs);
    for (ImageSpecTemplate imageSpecTemplate : templates) {
      for (MatchableImageSpec spec : unmatchedSpecs) {
        if (imageSpecTemplate.matches(spec, true)) {
          specMatches.add(new ImageSpecMatch(imageSpecTemplate, spec));
          // The break right after the removal stops iteration over the changed list.
          unmatchedSpecs.remove(spec);
          break;
        }
      }
    }
    return specMatches;
  }

  public static final class Unassigned extends ImageVariantTemplate {
    public static final Unassigned INSTANCE = new Unassigned();

    private Unassigned() {
      // A single spec template with no property rules, so its test depends only on the unassigned
      // flag.
      super(ImmutableList.of(new ImageSpecTemplate(ImmutableList.of())));
    }

    @NotNull
    public final ImageSpecTemplate getImageSpecTemplate() {
      return myImageSpecTemplates.get(0);
    }

    @Override
    @NotNull
    public String getName() {
      return "Unassigned";
    }

    @Override
    @NotNull
    public String getPresentationText() {
      return AppCodeBundle.message("unassigned");
    }
  }

  public static final class Spec extends ImageVariantTemplate {
    @NotNull @NlsSafe private final String myName;

    public Spec(@NotNull @NlsSafe String name, @NotNull List<ImageSpecTemplate> imageSpecTemplates) {
      super(imageSpecTemplates);
      myName = name;
    }

    @Override
    @NotNull
    public String getName() {
      return myName;
    }

    @Override
    @NotNull
    public String getPresentationText() {
      return myName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Spec template = (Spec) o;

      if (!myName.equals(template.myName)) return false;
      // ImageSpecTemplate has no equals of its own, so these lists are equal only when they hold
      // the same template objects in the same order.
      if (!myImageSpecTemplates.equals(template.myImageSpecTemplates)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myImageSpecTemplates.hashCode();
      result = 31 * result + myName.hashCode();
      return result;
    }
  }
}
