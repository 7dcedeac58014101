package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes a project file's model (adding, removing and renaming its objects); with automatic
 * notifications, the project's listeners hear of each change.
 */
public class PBXProjectFileManipulator {
  @NotNull private final PBXProjectFile myFile;
  private final boolean myFireNotificationsAutomatically;

  public PBXProjectFileManipulator(@NotNull PBXProjectFile file, boolean fireNotificationsAutomatically) {
    myFile = file;
    myFireNotificationsAutomatically = fireNotificationsAutomatically;
  }

  @NonNls private static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cc", "cp", "cpp", "cxx", "c++", "m", "mm", "swift", "s", "metal");
  @NonNls private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "pch");
  @NonNls private static final Set<String> LIBRARY_EXTENSIONS = Set.of("framework", "xcframework", "a", "dylib", "tbd");

  @NotNull private Notifications myPendingNotifications = new Notifications();

  /**
   * What {@link #addFile} added: the reference, the file's type, and whether the children of a directory were handled
   * (else the caller adds them into the group made for it).
   */
  public static final class AddResult {
    @NotNull private final PBXReference myReference;
    @Nullable private final AppleFileType myFileType;
    private final boolean myChildrenProcessed;

    AddResult(@NotNull PBXReference reference, @Nullable AppleFileType fileType, boolean childrenProcessed) {
      myReference = reference;
      myFileType = fileType;
      myChildrenProcessed = childrenProcessed;
    }

    @NotNull
    public PBXReference getReference() {
      return myReference;
    }

    @Nullable
    public AppleFileType getFileType() {
      return myFileType;
    }

    public boolean areChildrenProcessed() {
      return myChildrenProcessed;
    }
  }

  @NotNull
  public AddResult addFile(@NotNull String path, PBXTarget @NotNull [] targets, @NotNull PBXGroup group, boolean createGroups) {
    return addFile(path, targets, group, createGroups, null, null, false);
  }

  /**
   * Adds the file at the path into the group and to the build phase of each target that suits it (or the given phase).
   * A directory becomes a group when groups are to be created (its children are left to the caller), else a folder
   * reference. The path is stored relative to the given source tree, else relative to the group when it lies under it,
   * else as an absolute path. A file the group already holds is not added twice unless duplicates are allowed.
   */
  @NotNull
  public AddResult addFile(@NotNull String path,
                           PBXTarget @NotNull [] targets,
                           @NotNull PBXGroup group,
                           boolean createGroups,
                           @Nullable String sourceTree,
                           @Nullable PBXBuildPhase.PhaseType phaseType,
                           boolean allowDuplicates) {
    String systemIndependentPath = FileUtil.toSystemIndependentName(path);
    String fileName = new File(systemIndependentPath).getName();
    AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
    boolean directory = sourceTree == null && new File(path).isDirectory()
                        && !LIBRARY_EXTENSIONS.contains(FileUtilRt.getExtension(fileName));

    if (!allowDuplicates && sourceTree == null) {
      for (PBXReference each : group.getChildren()) {
        String eachPath = each.resolvePath();
        if (eachPath != null && FileUtil.toSystemIndependentName(eachPath).equals(systemIndependentPath)) {
          return new AddResult(each, fileType, true);
        }
      }
    }

    PBXReference reference = (PBXReference)PBXFactory.createObject(directory && createGroups ? "PBXGroup" : "PBXFileReference", myFile);
    if (sourceTree != null) {
      reference.setAttribute("path", systemIndependentPath);
      reference.setAttribute("sourceTree", sourceTree);
    }
    else {
      String groupPath = group.resolvePath();
      String groupDir = groupPath == null ? null : FileUtil.toSystemIndependentName(groupPath);
      if (groupDir != null && systemIndependentPath.startsWith(groupDir + "/")) {
        reference.setAttribute("path", systemIndependentPath.substring(groupDir.length() + 1));
        reference.setAttribute("sourceTree", PBXReference.SOURCE_TREE_GROUP);
      }
      else {
        reference.setAttribute("path", systemIndependentPath);
        reference.setAttribute("sourceTree", PBXReference.SOURCE_TREE_ABSOLUTE);
      }
    }
    if (!(reference instanceof PBXGroup)) {
      String lastKnownFileType = directory ? PBXFileReference.FOLDER_TYPE : fileType != null ? fileType.getId() : null;
      if (lastKnownFileType != null) reference.setAttribute("lastKnownFileType", lastKnownFileType);
    }
    myFile.addObject(reference, group);
    myPendingNotifications.referencesChanged();
    myPendingNotifications.addChangedReference(reference);

    if (!(reference instanceof PBXGroup)) {
      for (PBXTarget target : targets) {
        PBXBuildPhase.PhaseType type = phaseType != null ? phaseType : suitablePhase(fileName, fileType, directory);
        PBXBuildPhase phase = type == null ? null : target.getBuildPhase(type);
        if (phase == null) continue;
        addToBuildPhase(reference, phase);
      }
    }
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return new AddResult(reference, fileType, !(reference instanceof PBXGroup));
  }

  /**
   * Adds a build file of the reference to the end of the phase's files.
   */
  @NotNull
  public PBXBuildFile addToBuildPhase(@NotNull PBXReference reference, @NotNull PBXBuildPhase phase) {
    PBXBuildFile buildFile = (PBXBuildFile)PBXFactory.createObject("PBXBuildFile", myFile);
    buildFile.setAttribute("fileRef", reference.createReference());
    myFile.addObject(buildFile, null);
    List<Object> files = new ArrayList<>(phase.getAttributeList("files", Object.class, new ArrayList<>()));
    files.add(buildFile.createReference());
    phase.setAttribute("files", files);
    myPendingNotifications.buildFilesChanged();
    return buildFile;
  }

  @Nullable
  private static PBXBuildPhase.PhaseType suitablePhase(@NotNull String fileName, @Nullable AppleFileType fileType, boolean directory) {
    String extension = FileUtilRt.getExtension(fileName).toLowerCase(java.util.Locale.ROOT);
    if (directory) return PBXBuildPhase.Type.RESOURCES;
    if (fileType != null ? fileType.isHeader() : HEADER_EXTENSIONS.contains(extension)) return null;
    if (LIBRARY_EXTENSIONS.contains(extension)) return PBXBuildPhase.Type.FRAMEWORKS;
    if (fileType != null ? fileType.getId().startsWith("sourcecode.") : SOURCE_EXTENSIONS.contains(extension)) {
      return PBXBuildPhase.Type.SOURCES;
    }
    return PBXBuildPhase.Type.RESOURCES;
  }

  /**
   * Tells the project's listeners of the changes made since the last call; nothing when there were none.
   */
  public void firePendingNotifications() {
    Notifications notifications = myPendingNotifications;
    myPendingNotifications = new Notifications();
    if (notifications.getChanges() == 0 && notifications.getChangedFiles() == null) return;
    XcodeProjectTrackers.getInstance(myFile.getProject()).workspaceChanged(new XcodeProjectEventImpl(
      (notifications.getChanges() & Notifications.PROJECTS_CHANGED) != 0,
      (notifications.getChanges() & Notifications.TARGETS_CHANGED) != 0,
      (notifications.getChanges() & Notifications.REFS_CHANGED) != 0,
      (notifications.getChanges() & Notifications.BUILD_FILES_CHANGED) != 0,
      (notifications.getChanges() & Notifications.BUILD_SETTINGS_CHANGED) != 0));
  }

  /**
   * Adds a group with the given name and path (either may be null) under the parent group, or under the main group
   * when no parent is given.
   */
  @NotNull
  public PBXGroup addGroup(@NotNull String sourceTree, @Nullable String name, @Nullable String path, @Nullable PBXGroup parent) {
    PBXGroup group = (PBXGroup)PBXFactory.createObject("PBXGroup", myFile);
    group.setAttribute("children", new ArrayList<>());
    if (name != null) group.setAttribute("name", name);
    if (path != null) group.setAttribute("path", path);
    group.setAttribute("sourceTree", sourceTree);
    myFile.addObject(group, parent != null ? parent : myFile.getProjectObject().getMainGroup());
    myPendingNotifications.referencesChanged();
    myPendingNotifications.addChangedReference(group);
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return group;
  }

  /**
   * Adds the reference to the target's first build phase of the given type; null when the target has no such phase.
   */
  @Nullable
  public PBXBuildFile addToTarget(@NotNull PBXTarget target, @NotNull PBXReference reference, @NotNull PBXBuildPhase.PhaseType phaseType) {
    PBXBuildPhase phase = target.getBuildPhase(phaseType);
    if (phase == null) return null;
    PBXBuildFile buildFile = addToBuildPhase(reference, phase);
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return buildFile;
  }
}
