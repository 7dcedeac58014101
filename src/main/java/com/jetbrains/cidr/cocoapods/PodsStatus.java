package com.jetbrains.cidr.cocoapods;

import com.intellij.codeInspection.util.InspectionMessage;
import com.jetbrains.cidr.AppCodeBundle;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combined status of the Manifest, the LockFile and pod availability for one project; the map
 * passed in is kept by reference.
 */
public class PodsStatus {

  public enum DependencyProperty {
    /**
     * Each property pairs its serialized name with a lazily resolved inspection message.
     */
    NAME("name", AppCodeBundle.messagePointer("inspection.message.unknown.pod.name")), REQUIREMENT("requirement", AppCodeBundle.messagePointer(
      "inspection.message.no.known.version.this.pod.satisfies.specified.version.requirements"));

    @NotNull
    private final Supplier<@InspectionMessage String> myMessage;

    @NonNls
    @NotNull
    private final String myName;

    DependencyProperty(@NonNls @NotNull String name, @NotNull Supplier<String> message) {
      myName = name;
      myMessage = message;
    }

    /**
     * Linear lookup by serialized name; returns null for an unknown name or a null argument, since
     * equals(null) is always false.
     */
    public static DependencyProperty findByName(@Nullable @NonNls String name) {
      for (DependencyProperty field : values()) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
      return null;
    }

    @NonNls
    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    @InspectionMessage
    public String getMessage() {
      // The message is resolved on every call through the bundle supplier, so it follows the
      // current locale.
      return myMessage.get();
    }
  }

  private final boolean myLockFileExists;
  @NotNull private final ManifestStatus myManifestStatus;
  @NotNull private final Map<String, DependencyProperty> myUnavailableInfo;
  private final boolean myManifestAndLockFileDiffer;

  /**
   * This class contains information about the relation of all Pods files and their availability for the current project
   *
   * @param lockFileExists         LockFile file already exists
   * @param manifestStatus         Reference to current status of the Manifest
   * @param unavailableInfo        Map of the pods' name that are unknown at the moment and its possible problems
   *                               (eg. unknown name or version)
   * @param manifestLockFileDiffer Describes whether the contents of the Manifest and LockFile differ
   */
  public PodsStatus(boolean lockFileExists,
                    @NotNull ManifestStatus manifestStatus,
                    @NotNull Map<String, DependencyProperty> unavailableInfo,
                    boolean manifestLockFileDiffer) {

    myLockFileExists = lockFileExists;
    myManifestStatus = manifestStatus;
    myUnavailableInfo = unavailableInfo;
    myManifestAndLockFileDiffer = manifestLockFileDiffer;
  }

  @NotNull
  public ManifestStatus getManifestStatus() {
    return myManifestStatus;
  }

  public boolean isLockFileExists() {
    return myLockFileExists;
  }

  public boolean isManifestAndLockFileDiffer() {
    return myManifestAndLockFileDiffer;
  }

  @Nullable
  public DependencyProperty getUnavailableProperty(@NotNull String podName) {
    // Null means the pod has no known availability problem.
    return myUnavailableInfo.get(podName);
  }
}
