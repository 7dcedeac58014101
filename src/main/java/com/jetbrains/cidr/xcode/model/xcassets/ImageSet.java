/*
 * Works out which image targets an image set currently satisfies and lets the user switch targets
 * on or off. On first query it builds two lazy multimaps, target to matches and spec to targets,
 * by checking every target from the type info against the matches of the variant entries read
 * through ImageSetData. Switching a target on or off runs a write action inside a named command.
 * Turning one off detaches the specs that only it uses. Turning one on adds its missing templates
 * and then turns off the targets it forbids. Equality rests only on type and directory.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecMatch;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageSet {
  @NotNull private final ImageSetData myData;
  /**
   * Null until initTargetMapsIfRequired runs; after that it has a key only for each target whose
   * templates are all matched, holding the matches that do so.
   */
  @Nullable private MultiMap<ImageTarget, ImageSpecMatch> myTargetToMatches;
  /**
   * Reverse index built in the same pass: each spec maps to the satisfied targets whose templates
   * it matches.
   */
  @Nullable private MultiMap<ImageSpec, ImageTarget> myImageSpecToTargets;

  @NotNull private final ImageSetTypeInfo myTypeInfo;

  public ImageSet(@NotNull ImageSetType type, @NotNull PsiDirectory directory) {
    myData = type.dataForDirectory(directory);
    myTypeInfo = type.getInfo(directory.getProject());
  }

  @NotNull
  public List<ImageSetEntry> getEntries() {
    return myData.getEntries();
  }

  @NotNull
  private MultiMap<ImageTarget, ImageSpecMatch> getTargetToMatches() {
    initTargetMapsIfRequired();
    return myTargetToMatches;
  }

  @NotNull
  private MultiMap<ImageSpec, ImageTarget> getImageSpecToTargets() {
    initTargetMapsIfRequired();
    return myImageSpecToTargets;
  }

  private void initTargetMapsIfRequired() {
    // Both maps are assigned together, so one null check covers both; once built they are reused
    // for the life of this object.
    if (myTargetToMatches != null) return;

    final MultiMap<ImageTarget, ImageSpecMatch> targetToMatches = new MultiMap<>();
    final MultiMap<ImageSpec, ImageTarget> specToTargets = new MultiMap<>();
    for (ImageTarget imageTarget : myTypeInfo.getTargets()) {
      addIfMatched(imageTarget, targetToMatches, specToTargets);
    }
    myTargetToMatches = targetToMatches;
    myImageSpecToTargets = specToTargets;
  }

  /**
   * A target counts only when every one of its templates is matched by some variant match.
   * Example: a target with templates A and B, where the entries match only A, leaves B in
   * toSatisfy, so nothing is recorded.
   */
  private void addIfMatched(@NotNull ImageTarget target, @NotNull MultiMap<ImageTarget, ImageSpecMatch> targetsToMatches,
                            @NotNull MultiMap<ImageSpec, ImageTarget> specToTargets) {
    Collection<ImageSpecTemplate> targetTemplates = target.getImageSpecTemplates();
    // Copied so that crossing off satisfied templates leaves the target's own collection
    // untouched.
    final Collection<ImageSpecTemplate> toSatisfy = new ArrayList<>(targetTemplates);
    final Collection<ImageSpecMatch> resultMatches = new ArrayList<>();

    for (ImageSetEntry entry : getEntries()) {
      if (entry instanceof ImageVariant) {
        final List<ImageSpecMatch> matches = ((ImageVariant)entry).getMatches();
        for (ImageSpecMatch match : matches) {
          final ImageSpecTemplate specTemplate = match.getTemplate();
          if (targetTemplates.contains(specTemplate)) {
            resultMatches.add(match);
            toSatisfy.remove(specTemplate);
          }
        }
      }
    }

    // the target counts only if every one of its templates is present
    if (!toSatisfy.isEmpty()) return;

    // A target with no templates passes the check but gets no putValue, so it never becomes a key
    // and hasTarget stays false for it.
    for (ImageSpecMatch match : resultMatches) {
      targetsToMatches.putValue(target, match);
      specToTargets.putValue(match.getSpec(), target);
    }
  }

  @NotNull
  public ImageSetType getType() {
    return myData.getType();
  }

  @NotNull
  public PsiDirectory getDirectory() {
    return myData.getDirectory();
  }

  public Collection<ImageTarget> getImageTargets() {
    return myTypeInfo.getTargets();
  }

  public boolean hasTarget(@NotNull ImageTarget target) {
    return getTargetToMatches().containsKey(target);
  }

  public void setTargetSelected(@NotNull Project project, @NotNull ImageTarget target, boolean selected) {
    // Does nothing when the target is already in the requested state.
    if (hasTarget(target) == selected) return;

    final MultiMap<ImageTarget, ImageSpecMatch> targetToMatches = getTargetToMatches();

    if (!selected) {
      List<ImageSpec> toRemove = new ArrayList<>();
      for (ImageSpecMatch match : targetToMatches.get(target)) {
        ImageSpec spec = match.getSpec();
        Collection<ImageTarget> targets = getTargets(spec);
        // A spec shared with another satisfied target is kept. Example: a spec matched by targets
        // X and Y survives turning off X, because getTargets returns two.
        if (targets.size() == 1) {
          toRemove.add(spec);
        }
      }
      // With nothing used only by this target, no command is issued.
      if (toRemove.isEmpty()) return;

      CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
        myData.detach(toRemove);
      }), AppCodeBundle.message("xcassets.detach"), null);
    }
    else {
      // Copied so that removing templates already supplied does not alter the target's collection.
      final ArrayList<ImageSpecTemplate> toCreate = new ArrayList<>(target.getImageSpecTemplates());

      // templates already provided by other targets need not be created again
      for(Map.Entry<ImageTarget, Collection<ImageSpecMatch>> entry : getTargetToMatches().entrySet()) {
        final ImageTarget t = entry.getKey();
        // The target is skipped by identity, so its own existing matches do not shrink the list.
        if (t == target) {
          continue;
        }
        for (ImageSpecMatch match : entry.getValue()) {
          toCreate.remove(match.getTemplate());
        }
      }
      CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
        myData.addSpecs(toCreate);
        // Runs inside the same write action after the specs are added, so conflicting targets are
        // turned off in the same command through recursive calls.
        for (ImageTarget forbiddenTarget : myTypeInfo.getForbiddenTargets(target)) {
          setTargetSelected(project, forbiddenTarget, false);
        }
      }), AppCodeBundle.message("xcassets.add.specs"), null);
    }
  }

  /**
   * Reads the lazy spec index; a spec with no satisfied target gives an empty collection.
   */
  public Collection<ImageTarget> getTargets(ImageSpec spec) {
    final MultiMap<ImageSpec, ImageTarget> specToTargets = getImageSpecToTargets();
    return specToTargets.get(spec);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageSet set = (ImageSet)o;

    // The cached maps play no part in equality; two sets with the same type and directory are
    // equal.
    if (!getType().equals(set.getType())) return false;
    if (!getDirectory().equals(set.getDirectory())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = getType().hashCode();
    result = 31 * result + getDirectory().hashCode();
    return result;
  }
}
