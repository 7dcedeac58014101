package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Pair;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable snapshot of how the Manifest relates to the LockFile; the collections passed in are
 * kept by reference, not copied, so callers must not change them afterwards.
 */
public class ManifestStatus {
  private final boolean myExists;
  @NotNull private final List<String> myAddedPodNames;
  @NotNull private final List<String> myRemovedPodNames;
  @NotNull private final Map<String, Couple<String>> myOutdatedPods;
  @NotNull private final Map<String, Couple<String>> myIncompatibleVersions;

  /**
   * This class contains information about the relation of Manifest and LockFile
   *
   * @param exists                Manifest file already exists
   * @param addedPodNames         List of the names of pods that were newly added to Manifest
   * @param removedPodNames       List of the names of pods that were removed from Manifest
   * @param outdatedPods          Map of the name of pods that ware changed in Manifest (its required versions)
   *                              and their versions in LockFile
   * @param incompatibleVersions  Map of the name of pods that are unavailable (its required versions)
   *                              in the specs repository and their reasons (found versions)
   */
  public ManifestStatus(boolean exists,
                        @NotNull List<String> addedPodNames,
                        @NotNull List<String> removedPodNames,
                        @NotNull Map<String, Couple<String>> outdatedPods,
                        @NotNull Map<String, Couple<String>> incompatibleVersions) {
    myExists = exists;
    myAddedPodNames = addedPodNames;
    myRemovedPodNames = removedPodNames;
    myOutdatedPods = outdatedPods;
    myIncompatibleVersions = incompatibleVersions;
  }

  public boolean isExisting(){
    return myExists;
  }

  /**
   * Check if pod was recently added to the Manifest
   */
  public boolean isNewDependency(@NotNull String podName){
    return myAddedPodNames.contains(podName);
  }

  /**
   * Check does podfile contains a recently added pods
   */
  public boolean hasNewDependencies(){
    return !myAddedPodNames.isEmpty();
  }

  /**
   * Check does podfile contains a removed pods
   */
  public boolean hasRemovedDependencies(){
    return !myRemovedPodNames.isEmpty();
  }

  /**
   * Returns a new version that came with updating the Manifest, if any
   */
  @Nullable
  public String getNewerVersion(@NotNull String podName){
    // A pod that is not outdated has no entry, so versions is null here.
    Couple<String> versions = myOutdatedPods.get(podName);

    // Pair.getSecond returns null for a null pair, so unknown or unchanged pods yield null instead
    // of throwing.
    return Pair.getSecond(versions);
  }

  /**
   * Returns the stored couple as is, or null when the pod has no recorded incompatibility.
   */
  @Nullable
  public Couple<String> getVersionIncompatibility(@NotNull String podName){
    return myIncompatibleVersions.get(podName);
  }
}
