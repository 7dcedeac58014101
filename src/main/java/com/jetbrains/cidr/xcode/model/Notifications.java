/*
 * Collects what changed during a model update: category bits ORed into one int, plus changed-file
 * and changed-reference sets that are created lazily. Calls only add, and nothing is ever cleared.
 * Getters return null sets when nothing was recorded.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.SmartHashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Notifications {
  public static final int PROJECTS_CHANGED = 0x1;
  public static final int TARGETS_CHANGED = 0x2;
  public static final int REFS_CHANGED = 0x4;
  public static final int BUILD_FILES_CHANGED = 0x8;
  public static final int BUILD_SETTINGS_CHANGED = 0x10;

  /**
   * Bitmask of the constants above; for example, targetsChanged then buildSettingsChanged gives
   * 0x12.
   */
  private int myChanges = 0;
  @Nullable
  private Set<String> myChangedFiles;
  @Nullable
  private Set<PBXReference> myChangedReferences;

  public void projectsChanged() {
    myChanges |= PROJECTS_CHANGED;
  }

  public void targetsChanged() {
    myChanges |= TARGETS_CHANGED;
  }

  public void referencesChanged() {
    myChanges |= REFS_CHANGED;
  }

  public void buildFilesChanged() {
    myChanges |= BUILD_FILES_CHANGED;
  }

  public void buildSettingsChanged() {
    myChanges |= BUILD_SETTINGS_CHANGED;
  }

  /**
   * Accepts any PBXObject, but returns true only for one passed to addChangedReference.
   */
  public boolean didChangeReference(@NotNull PBXObject object) {
    return myChangedReferences != null && myChangedReferences.contains(object);
  }

  public void addChangedReference(@NotNull PBXReference reference) {
    if (myChangedReferences == null) {
      myChangedReferences = new SmartHashSet<>();
    }

    myChangedReferences.add(reference);
  }

  public void addInvalidatedFile(@NotNull String fileName) {
    if (myChangedFiles == null) {
      // Uses a set built for file paths rather than a plain hash set.
      myChangedFiles = CollectionFactory.createFilePathSet();
    }
    myChangedFiles.add(fileName);
  }

  public int getChanges() {
    return myChanges;
  }

  @Nullable
  public Set<String> getChangedFiles() {
    // Returns the live set itself, not a copy, or null if no file was added.
    return myChangedFiles;
  }

  @Nullable
  public Set<PBXReference> getChangedReferences() {
    return myChangedReferences;
  }
}
