package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;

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
    for (PBXTarget target : myFile.getTargets(null)) {
      if (target.getBuildPhases().contains(phase)) myFile.updateBuildFile(reference, buildFile, target, phase);
    }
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

  /**
   * Writes the unresolved value of the setting into the configuration.
   */
  public void setBuildSetting(@NotNull XCBuildConfiguration configuration, @NotNull BuildSetting setting) {
    configuration.setBuildSetting(setting);
    myPendingNotifications.buildSettingsChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Makes the target depend on another target of this project file (through a container item proxy),
   * unless it already does.
   */
  @NotNull
  public PBXTargetDependency addTargetDependency(@NotNull PBXTarget target, @NotNull PBXTarget dependency) {
    for (PBXTargetDependency each : target.getDependencies()) {
      if (dependency.equals(each.resolveTarget())) return each;
    }
    PBXContainerItemProxy proxy = (PBXContainerItemProxy)PBXFactory.createObject("PBXContainerItemProxy", myFile);
    proxy.setAttribute("containerPortal", myFile.getProjectObject().createReference());
    proxy.setAttribute("proxyType", "1");
    proxy.setAttribute("remoteGlobalIDString", dependency.getId().toString());
    proxy.setAttribute("remoteInfo", dependency.getName());
    myFile.addObject(proxy, null);

    PBXTargetDependency result = (PBXTargetDependency)PBXFactory.createObject("PBXTargetDependency", myFile);
    result.setAttribute("target", dependency.createReference());
    result.setAttribute("targetProxy", proxy.createReference());
    myFile.addObject(result, null);

    List<Object> dependencies = new ArrayList<>(target.getAttributeList("dependencies", Object.class, new ArrayList<>()));
    dependencies.add(result.createReference());
    target.setAttribute("dependencies", dependencies);
    myPendingNotifications.targetsChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return result;
  }

  /**
   * Links the product of another target into the target (its frameworks phase); nothing when the other
   * target has no product or the target no such phase.
   */
  @Nullable
  public PBXBuildFile addProductDependency(@NotNull PBXTarget target, @NotNull PBXTarget productTarget) {
    PBXFileReference product = productTarget.getProductReference();
    return product == null ? null : addToTarget(target, product, PBXBuildPhase.Type.FRAMEWORKS);
  }

  /**
   * Adds a build phase of the type with the given attributes at the end of the target's phases.
   */
  @NotNull
  public PBXBuildPhase addBuildPhase(@NotNull PBXBuildPhase.PhaseType type, @NotNull java.util.Map<String, Object> properties,
                                     @NotNull PBXTarget target) {
    PBXBuildPhase phase = (PBXBuildPhase)PBXFactory.createObject("PBX" + type.getName() + "BuildPhase", myFile);
    phase.setAttribute("buildActionMask", "2147483647");
    phase.setAttribute("files", new ArrayList<>());
    phase.setAttribute("runOnlyForDeploymentPostprocessing", "0");
    for (java.util.Map.Entry<String, Object> each : properties.entrySet()) {
      phase.setAttribute(each.getKey(), each.getValue());
    }
    myFile.addObject(phase, null);
    List<Object> phases = new ArrayList<>(target.getAttributeList("buildPhases", Object.class, new ArrayList<>()));
    phases.add(phase.createReference());
    target.setAttribute("buildPhases", phases);
    myPendingNotifications.buildFilesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return phase;
  }

  /**
   * Adds a build file of the reference to the phase of the target.
   */
  @NotNull
  public PBXBuildFile addToBuildPhase(@NotNull PBXTarget target, @NotNull PBXBuildPhase phase, @NotNull PBXReference reference) {
    PBXBuildFile result = addToBuildPhase(reference, phase);
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return result;
  }

  /**
   * Removes the target with its build phases, build files, configurations and the dependencies on it.
   */
  public void removeTarget(@NotNull PBXTarget target) {
    List<PBXObject> toRemove = new ArrayList<>();
    toRemove.add(target);
    for (PBXBuildPhase phase : target.getBuildPhases()) {
      toRemove.add(phase);
      toRemove.addAll(phase.getFiles());
    }
    toRemove.addAll(target.getDependencies());
    XCConfigurationList list = target.getBuildConfigurationList();
    if (list != null) {
      toRemove.add(list);
      toRemove.addAll(list.getBuildConfigurations());
    }
    for (PBXTargetDependency each : myFile.getObjects(PBXTargetDependency.class)) {
      if (target.equals(each.resolveTarget())) toRemove.add(each);
    }
    myFile.removeObjects(toRemove);
    myPendingNotifications.targetsChanged();
    myPendingNotifications.buildFilesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Removes the build files from the phases of the given targets.
   */
  public void removeFromTargets(@NotNull List<PBXBuildFile> buildFiles, @NotNull List<PBXTarget> targets) {
    List<PBXObject> toRemove = new ArrayList<>();
    for (PBXBuildFile each : buildFiles) {
      if (targets.contains(each.getTarget())) toRemove.add(each);
    }
    if (toRemove.isEmpty()) return;
    myFile.removeObjects(toRemove);
    myPendingNotifications.buildFilesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Removes the reference with all it holds.
   */
  public void removeReference(@NotNull PBXReference reference) {
    ReferenceRemover remover = new ReferenceRemover();
    remover.addReference(reference);
    remover.removeAllReferences();
  }

  /**
   * Detaches a linked project: its reference goes, its own project file stays.
   */
  public void removeLinkedProject(@NotNull PBXReference reference) {
    removeReference(reference);
  }

  /**
   * Removes the references to the deleted paths and to everything under them.
   */
  public void remove(@NotNull Set<String> deletedPaths) {
    remove(deletedPaths, true);
  }

  /**
   * Removes the references to the deleted paths (and, when asked, to everything under them).
   */
  public void remove(@NotNull Set<String> deletedPaths, boolean withChildren) {
    List<PBXObject> toRemove = new ArrayList<>();
    for (PBXReference each : myFile.getAllReferences()) {
      String path = each.resolvePath();
      if (path == null) continue;
      String independent = FileUtil.toSystemIndependentName(path);
      for (String deleted : deletedPaths) {
        String deletedPath = FileUtil.toSystemIndependentName(deleted);
        if (independent.equals(deletedPath) || withChildren && independent.startsWith(deletedPath + "/")) {
          toRemove.add(each);
          break;
        }
      }
    }
    if (toRemove.isEmpty()) return;
    myFile.removeObjects(toRemove);
    myPendingNotifications.referencesChanged();
    myPendingNotifications.buildFilesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Points the references to renamed or moved paths (old path, new path) at their new places; a
   * reference relative to its group keeps its source tree and gets the new path relative to it.
   */
  public void rename(@NotNull List<com.intellij.openapi.util.Couple<String>> paths) {
    boolean changed = false;
    for (PBXReference each : myFile.getAllReferences()) {
      String path = each.resolvePath();
      if (path == null) continue;
      String independent = FileUtil.toSystemIndependentName(path);
      for (com.intellij.openapi.util.Couple<String> pair : paths) {
        String oldPath = FileUtil.toSystemIndependentName(pair.first);
        String newPath = FileUtil.toSystemIndependentName(pair.second);
        String moved = independent.equals(oldPath) ? newPath
                       : independent.startsWith(oldPath + "/") ? newPath + independent.substring(oldPath.length()) : null;
        if (moved == null) continue;
        String ownPath = each.getPath();
        String base = ownPath == null ? null : independent.substring(0, independent.length() - FileUtil.toSystemIndependentName(ownPath).length());
        if (PBXReference.SOURCE_TREE_GROUP.equals(each.getSourceTree()) && base != null && moved.startsWith(base)) {
          each.setAttribute("path", moved.substring(base.length()));
        }
        else {
          each.setAttribute("path", moved);
          each.setAttribute("sourceTree", PBXReference.SOURCE_TREE_ABSOLUTE);
        }
        if (each.getName() != null) each.setAttribute("name", new File(moved).getName());
        myPendingNotifications.addChangedReference(each);
        changed = true;
        break;
      }
    }
    if (!changed) return;
    myPendingNotifications.referencesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  @NonNls private static final String EMPTY_PROJECT =
    "// !$*UTF8*$!\n{\n\tarchiveVersion = 1;\n\tclasses = {\n\t};\n\tobjectVersion = %d;\n\tobjects = {\n" +
    "\t\tA00000000000000000000001 = {isa = PBXProject; buildConfigurationList = A00000000000000000000002; " +
    "compatibilityVersion = \"Xcode 3.2\"; mainGroup = A00000000000000000000003; productRefGroup = A00000000000000000000004; " +
    "projectDirPath = \"\"; projectRoot = \"\"; targets = (); };\n" +
    "\t\tA00000000000000000000002 = {isa = XCConfigurationList; buildConfigurations = (); defaultConfigurationIsVisible = 0; };\n" +
    "\t\tA00000000000000000000003 = {isa = PBXGroup; children = (A00000000000000000000004); sourceTree = \"<group>\"; };\n" +
    "\t\tA00000000000000000000004 = {isa = PBXGroup; children = (); name = Products; sourceTree = \"<group>\"; };\n" +
    "\t};\n\trootObject = A00000000000000000000001;\n}\n";

  /**
   * Writes an empty project (a project object with its configuration list, main group and products
   * group) into the project.pbxproj file and reads it.
   */
  @NotNull
  public static PBXProjectFile createNewProject(@NotNull com.intellij.openapi.project.Project project,
                                                @NotNull com.intellij.openapi.vfs.VirtualFile projectRoot,
                                                @NotNull com.intellij.openapi.vfs.VirtualFile pbxprojFile,
                                                @Nullable PbxId initialIdInTests,
                                                @Nullable Integer objectVersion) throws java.io.IOException {
    String text = String.format(java.util.Locale.ROOT, EMPTY_PROJECT, objectVersion != null ? objectVersion : 46);
    pbxprojFile.setBinaryContent(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    PBXProjectFile result = new PBXProjectFile(project, projectRoot, pbxprojFile, initialIdInTests, null);
    result.load(new ProjectFilesChanges());
    return result;
  }

  /**
   * Adds a build configuration with the given build settings to the target's configuration list, or
   * to the project's when no target is given.
   */
  @NotNull
  public XCBuildConfiguration addConfiguration(@NotNull String name, @NotNull java.util.Map<String, Object> buildSettings,
                                               @Nullable PBXTarget target) {
    XCConfigurationList list = target != null ? target.getBuildConfigurationList() : myFile.getProjectObject().getBuildConfigurationList();
    if (list == null) {
      list = (XCConfigurationList)PBXFactory.createObject("XCConfigurationList", myFile);
      list.setAttribute("buildConfigurations", new ArrayList<>());
      list.setAttribute("defaultConfigurationIsVisible", "0");
      myFile.addObject(list, null);
      (target != null ? target : myFile.getProjectObject()).setAttribute("buildConfigurationList", list.createReference());
    }
    XCBuildConfiguration configuration = (XCBuildConfiguration)PBXFactory.createObject("XCBuildConfiguration", myFile);
    configuration.setAttribute("name", name);
    java.util.Map<String, Object> settings = new java.util.LinkedHashMap<>(target == null ? java.util.Map.of() : mySharedSettings.getOrDefault(target, java.util.Map.of()));
    settings.putAll(buildSettings);
    configuration.setAttribute("buildSettings", new com.jetbrains.cidr.xcode.Dictionary(settings));
    myFile.addObject(configuration, null);
    List<Object> configurations = new ArrayList<>(list.getAttributeList("buildConfigurations", Object.class, new ArrayList<>()));
    configurations.add(configuration.createReference());
    list.setAttribute("buildConfigurations", configurations);
    if (list.getDefaultConfigurationName() == null) list.setAttribute("defaultConfigurationName", name);
    myPendingNotifications.buildSettingsChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return configuration;
  }

  /**
   * Adds a group; with {@code addToParent} it is put into the parent (or the main group), else it
   * stands in no group.
   */
  @NotNull
  public PBXGroup addGroup(@NotNull String sourceTree, @Nullable String name, @Nullable String path, @Nullable PBXGroup parent,
                           boolean addToParent) {
    if (addToParent) return addGroup(sourceTree, name, path, parent);
    PBXGroup group = (PBXGroup)PBXFactory.createObject("PBXGroup", myFile);
    group.setAttribute("children", new ArrayList<>());
    if (name != null) group.setAttribute("name", name);
    if (path != null) group.setAttribute("path", path);
    group.setAttribute("sourceTree", sourceTree);
    myFile.addObject(group, null);
    myPendingNotifications.referencesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return group;
  }

  /**
   * Adds a target built by an external tool with the given arguments.
   */
  @NotNull
  public PBXLegacyTarget addLegacyTarget(@NotNull String name, @NotNull String buildToolPath, @NotNull String buildArguments) {
    PBXLegacyTarget target = (PBXLegacyTarget)PBXFactory.createObject("PBXLegacyTarget", myFile);
    target.setAttribute("buildArgumentsString", buildArguments);
    target.setAttribute("buildToolPath", buildToolPath);
    target.setAttribute("passBuildSettingsInEnvironment", "1");
    initTarget(target, name);
    return target;
  }

  /**
   * Adds a native target of the product type with its product reference in the products group; the
   * shared settings are put into each configuration the target gets later.
   */
  @NotNull
  public PBXNativeTarget addNativeTarget(@NotNull String name, @NotNull String productType,
                                         @NotNull java.util.Map<String, Object> sharedSettings,
                                         @Nullable com.jetbrains.cidr.xcode.frameworks.ApplePlatform platform) {
    PBXNativeTarget target = (PBXNativeTarget)PBXFactory.createObject("PBXNativeTarget", myFile);
    target.setAttribute("productType", productType);
    PBXFileReference product = (PBXFileReference)PBXFactory.createObject("PBXFileReference", myFile);
    String productName = productFileName(name, productType);
    product.setAttribute("includeInIndex", "0");
    product.setAttribute("path", productName);
    product.setAttribute("sourceTree", "BUILT_PRODUCTS_DIR");
    AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(productName);
    if (fileType != null) product.setAttribute("explicitFileType", fileType.getId());
    myFile.addObject(product, myFile.getProjectObject().getProductRefGroup());
    target.setAttribute("productReference", product.createReference());
    initTarget(target, name);
    mySharedSettings.put(target, new java.util.LinkedHashMap<>(sharedSettings));
    return target;
  }

  @NotNull private final java.util.Map<PBXTarget, java.util.Map<String, Object>> mySharedSettings = new java.util.HashMap<>();

  @NotNull
  private static String productFileName(@NotNull String name, @NotNull String productType) {
    if (productType.startsWith("com.apple.product-type.application")) return name + ".app";
    if (productType.startsWith("com.apple.product-type.app-extension")) return name + ".appex";
    if (productType.startsWith("com.apple.product-type.framework")) return name + ".framework";
    if (productType.startsWith("com.apple.product-type.bundle.unit-test") || productType.startsWith("com.apple.product-type.bundle.ui-testing")) {
      return name + ".xctest";
    }
    if (productType.startsWith("com.apple.product-type.bundle")) return name + ".bundle";
    if (productType.equals("com.apple.product-type.library.static")) return "lib" + name + ".a";
    if (productType.equals("com.apple.product-type.library.dynamic")) return "lib" + name + ".dylib";
    return name;
  }

  private void initTarget(@NotNull PBXTarget target, @NotNull String name) {
    target.setAttribute("name", name);
    target.setAttribute("productName", name);
    target.setAttribute("buildPhases", new ArrayList<>());
    target.setAttribute("buildRules", new ArrayList<>());
    target.setAttribute("dependencies", new ArrayList<>());
    XCConfigurationList list = (XCConfigurationList)PBXFactory.createObject("XCConfigurationList", myFile);
    list.setAttribute("buildConfigurations", new ArrayList<>());
    list.setAttribute("defaultConfigurationIsVisible", "0");
    myFile.addObject(list, null);
    target.setAttribute("buildConfigurationList", list.createReference());
    myFile.addObject(target, null);
    PBXProject projectObject = myFile.getProjectObject();
    List<Object> targets = new ArrayList<>(projectObject.getAttributeList("targets", Object.class, new ArrayList<>()));
    targets.add(target.createReference());
    projectObject.setAttribute("targets", targets);
    myPendingNotifications.targetsChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Links a framework of the SDK (System/Library/Frameworks/NAME.framework) into the target, adding
   * its reference to the Frameworks group once.
   */
  @Nullable
  public PBXBuildFile addFramework(@NotNull String name, @NotNull PBXTarget target) {
    return linkFramework(addOtherFramework(name), target);
  }

  /**
   * Adds the reference to the target's frameworks phase (made when the target has none), unless the phase holds it.
   */
  @NotNull
  private PBXBuildFile linkFramework(@NotNull PBXReference reference, @NotNull PBXTarget target) {
    PBXBuildPhase phase = target.getBuildPhase(PBXBuildPhase.Type.FRAMEWORKS);
    if (phase == null) phase = addBuildPhase(PBXBuildPhase.Type.FRAMEWORKS, new java.util.HashMap<>(), target);
    for (PBXBuildFile each : phase.getFiles()) {
      if (reference.equals(each.getFileRef())) return each;
    }
    return addToBuildPhase(target, phase, reference);
  }

  /**
   * Adds the reference to a framework of the SDK to the Frameworks group (made when missing), once.
   */
  @NotNull
  public PBXReference addOtherFramework(@NotNull String name) {
    String fileName = name.endsWith(".framework") ? name : name + ".framework";
    return addToFrameworksGroup(fileName, "System/Library/Frameworks/" + fileName, "SDKROOT");
  }

  /**
   * Links a framework or library of the SDK, by its file name (a framework from
   * System/Library/Frameworks, a library from usr/lib), into the targets.
   */
  public void addFrameworkOrLibrary(@NotNull String name, PBXTarget @NotNull [] targets) {
    PBXReference reference = FileUtilRt.extensionEquals(name, "framework")
                             ? addOtherFramework(name) : addToFrameworksGroup(name, "usr/lib/" + name, "SDKROOT");
    for (PBXTarget target : targets) {
      linkFramework(reference, target);
    }
  }

  /**
   * Links a framework or library file chosen on disk into the targets; its path is kept relative to
   * the project's folder when it lies under it, else absolute.
   */
  public void addFrameworkOrLibrary(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull String name,
                                    PBXTarget @NotNull [] targets) {
    String relative = FileUtil.getRelativePath(myFile.getBaseDir().getPath(), file.getPath(), '/');
    boolean underBase = relative != null && !relative.startsWith("..");
    PBXReference reference = addToFrameworksGroup(name, underBase ? relative : file.getPath(),
                                                  underBase ? PBXReference.SOURCE_TREE_SOURCE_ROOT : PBXReference.SOURCE_TREE_ABSOLUTE);
    for (PBXTarget target : targets) {
      linkFramework(reference, target);
    }
  }

  @NotNull
  private PBXReference addToFrameworksGroup(@NotNull String fileName, @NotNull String path, @NotNull String sourceTree) {
    PBXGroup group = myFile.findGroupByName("Frameworks");
    if (group == null) group = addGroup(PBXReference.SOURCE_TREE_GROUP, "Frameworks", null, null);
    for (PBXReference each : group.getChildren()) {
      if (path.equals(each.getPath())) return each;
    }
    PBXFileReference reference = (PBXFileReference)PBXFactory.createObject("PBXFileReference", myFile);
    AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
    String typeId = FileUtilRt.extensionEquals(fileName, "framework") ? "wrapper.framework" : fileType != null ? fileType.getId() : null;
    if (typeId != null) reference.setAttribute("lastKnownFileType", typeId);
    reference.setAttribute("name", fileName);
    reference.setAttribute("path", path);
    reference.setAttribute("sourceTree", sourceTree);
    myFile.addObject(reference, group);
    myPendingNotifications.referencesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return reference;
  }

  /**
   * Writes into each file reference to one of the paths the encoding its file has now, as the
   * fileEncoding number of the project format; a charset the format has no number for leaves the
   * reference as it is.
   */
  public void updateEncodings(@NotNull java.util.Collection<String> paths) {
    boolean changed = false;
    for (PBXReference each : findReferences(myFile, paths)) {
      com.intellij.openapi.vfs.VirtualFile file = each instanceof PBXFileReference ? each.findFile() : null;
      Long code = file == null ? null : FILE_ENCODINGS.get(file.getCharset().name());
      if (code == null || code.toString().equals(each.getString("fileEncoding"))) continue;
      each.setAttribute("fileEncoding", code.toString());
      myPendingNotifications.addChangedReference(each);
      changed = true;
    }
    if (!changed) return;
    myPendingNotifications.referencesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * The NSStringEncoding numbers that a file reference's fileEncoding holds, by charset name.
   */
  @NonNls private static final java.util.Map<String, Long> FILE_ENCODINGS = java.util.Map.ofEntries(
    java.util.Map.entry("US-ASCII", 1L), java.util.Map.entry("EUC-JP", 3L), java.util.Map.entry("UTF-8", 4L),
    java.util.Map.entry("ISO-8859-1", 5L), java.util.Map.entry("Shift_JIS", 8L), java.util.Map.entry("ISO-8859-2", 9L),
    java.util.Map.entry("UTF-16", 10L), java.util.Map.entry("windows-1251", 11L), java.util.Map.entry("windows-1252", 12L),
    java.util.Map.entry("windows-1253", 13L), java.util.Map.entry("windows-1254", 14L), java.util.Map.entry("windows-1250", 15L),
    java.util.Map.entry("ISO-2022-JP", 21L), java.util.Map.entry("x-MacRoman", 30L),
    java.util.Map.entry("UTF-16BE", 0x90000100L), java.util.Map.entry("UTF-16LE", 0x94000100L));

  /**
   * The project file's references whose resolved paths are among the paths.
   */
  @NotNull
  private static List<PBXReference> findReferences(@NotNull PBXProjectFile file, @NotNull java.util.Collection<String> paths) {
    Set<String> independent = new java.util.HashSet<>();
    for (String each : paths) {
      independent.add(FileUtil.toSystemIndependentName(each));
    }
    List<PBXReference> result = new ArrayList<>();
    for (PBXReference each : file.getAllReferences()) {
      String path = each.resolvePath();
      if (path != null && independent.contains(FileUtil.toSystemIndependentName(path))) result.add(each);
    }
    return result;
  }

  /**
   * Takes the reference out of the targets to remove and puts it into the build phase that suits it
   * in each target to add.
   */
  public void changeTargets(@NotNull PBXReference reference, @NotNull List<PBXTarget> targetsToRemove, @NotNull List<PBXTarget> targetsToAdd) {
    removeFromTargets(reference.findBuildFiles(), targetsToRemove);
    String fileName = reference.getFileName();
    AppleFileType fileType = reference.getFileType();
    PBXBuildPhase.PhaseType type = fileName == null ? null : suitablePhase(fileName, fileType, reference.isDirectoryRef());
    for (PBXTarget target : targetsToAdd) {
      PBXBuildPhase phase = type == null ? null : target.getBuildPhase(type);
      if (phase != null) addToBuildPhase(reference, phase);
    }
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }

  /**
   * Links the other project into this one: a reference to its .xcodeproj in the main group, its path
   * relative to this project's folder where it lies under it.
   */
  @NotNull
  public PBXReference addLinkedProject(@NotNull PBXProjectFile linkedProject) {
    PBXReference reference = (PBXReference)PBXFactory.createObject("PBXFileReference", myFile);
    String path = FileUtil.toSystemIndependentName(linkedProject.getXcodeProjFile().getPath());
    String relative = FileUtil.getRelativePath(myFile.getBaseDir().getPath(), path, '/');
    boolean underBase = relative != null && !relative.startsWith("..");
    reference.setAttribute("name", linkedProject.getXcodeProjFile().getName());
    reference.setAttribute("path", underBase ? relative : path);
    reference.setAttribute("sourceTree", underBase ? PBXReference.SOURCE_TREE_GROUP : PBXReference.SOURCE_TREE_ABSOLUTE);
    reference.setAttribute("lastKnownFileType", PBXFileReference.PROJECT_WRAPPER_TYPE);
    myFile.addObject(reference, myFile.getProjectObject().getMainGroup());
    myPendingNotifications.referencesChanged();
    myPendingNotifications.addChangedReference(reference);
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return reference;
  }

  /**
   * Gives the path the copy of a reference gets.
   */
  public interface ReferencePathProvider {
    @Nullable
    String getPath(@NotNull PBXReference reference);

    /**
     * The copy keeps the original's path.
     */
    @NotNull
    static ReferencePathProvider id() {
      return PBXReference::getPath;
    }

    /**
     * For files that move from the old directory into the new one: an absolute path under the old directory moves
     * along, a relative path stays as it is (the copy's group moves with it).
     */
    @NotNull
    static ReferencePathProvider forCopying(@NotNull String oldDirectory, @NotNull String newDirectory) {
      return reference -> {
        String path = reference.getPath();
        if (path == null || !PBXReference.SOURCE_TREE_ABSOLUTE.equals(reference.getSourceTree())) return path;
        String relative = FileUtil.getRelativePath(oldDirectory, FileUtil.toSystemIndependentName(path), '/');
        return relative == null || relative.startsWith("..") ? path : newDirectory + "/" + relative;
      };
    }
  }

  /**
   * Gives the targets the copy of a reference is a member of.
   */
  public interface ReferenceTargetProvider {
    @NotNull
    List<PBXTarget> getTargets(@NotNull PBXReference reference);

    /**
     * The copy is a member of the original's targets.
     */
    @NotNull
    static ReferenceTargetProvider id() {
      return reference -> reference.findTargets(null);
    }

    /**
     * The copy is a member of the given targets.
     */
    @NotNull
    static ReferenceTargetProvider forTargets(PBXTarget @NotNull [] targets) {
      return reference -> java.util.Arrays.asList(targets);
    }
  }

  /**
   * A reference to copy, with how its copy gets its path and targets.
   */
  public static final class CopyInfo {
    @NotNull private final PBXReference myReference;
    @NotNull private final ReferencePathProvider myPathProvider;
    @NotNull private final ReferenceTargetProvider myTargetProvider;

    public CopyInfo(@NotNull PBXReference reference,
                    @NotNull ReferencePathProvider pathProvider,
                    @NotNull ReferenceTargetProvider targetProvider) {
      myReference = reference;
      myPathProvider = pathProvider;
      myTargetProvider = targetProvider;
    }
  }

  /**
   * Copies the references (a group with all it holds) into the group, each with the path and targets its providers
   * give; when the originals are removed, the references have moved.
   */
  @NotNull
  public List<CopyResult> deepCopyReferences(@NotNull List<CopyInfo> infos, @NotNull PBXGroup group, boolean removeOriginals) {
    List<CopyResult> result = new ArrayList<>();
    for (CopyInfo info : infos) {
      result.add(new CopyResult(info.myReference, copyReference(info.myReference, info, group)));
    }
    if (removeOriginals) {
      List<PBXObject> originals = new ArrayList<>();
      for (CopyInfo info : infos) {
        collectTree(info.myReference, originals);
      }
      myFile.removeObjects(originals);
    }
    myPendingNotifications.referencesChanged();
    myPendingNotifications.buildFilesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
    return result;
  }

  /**
   * A copied reference and its copy.
   */
  public static final class CopyResult {
    @NotNull public final PBXReference original;
    @NotNull public final PBXReference copy;

    public CopyResult(@NotNull PBXReference original, @NotNull PBXReference copy) {
      this.original = original;
      this.copy = copy;
    }
  }

  @NotNull
  private PBXReference copyReference(@NotNull PBXReference original, @NotNull CopyInfo info, @NotNull PBXGroup parent) {
    PBXReference copy = (PBXReference)PBXFactory.createObject(original.getIsa(), myFile);
    for (java.util.Map.Entry<String, Object> each : original.getAttributes().entrySet()) {
      if (!"children".equals(each.getKey())) copy.setAttribute(each.getKey(), each.getValue());
    }
    copy.setAttribute("path", info.myPathProvider.getPath(original));
    myFile.addObject(copy, parent);
    myPendingNotifications.addChangedReference(copy);

    if (original instanceof PBXGroup && !(original instanceof PBXCompositeGroup)) {
      for (PBXReference child : ((PBXGroup)original).getChildren()) {
        copyReference(child, info, (PBXGroup)copy);
      }
      return copy;
    }
    if (original instanceof PBXCompositeGroup) {
      for (PBXReference child : ((PBXGroup)original).getChildren()) {
        copyReference(child, new CopyInfo(child, info.myPathProvider, reference -> java.util.Collections.emptyList()), (PBXGroup)copy);
      }
    }
    List<PBXBuildFile> buildFiles = original.findBuildFiles();
    for (PBXTarget target : info.myTargetProvider.getTargets(original)) {
      PBXBuildPhase phase = null;
      for (PBXBuildFile each : buildFiles) {
        if (target.equals(each.getTarget())) phase = each.getPhase();
      }
      if (phase == null) {
        String fileName = original.getFileName();
        PBXBuildPhase.PhaseType type = fileName == null ? null : suitablePhase(fileName, original.getFileType(), original.isDirectoryRef());
        phase = type == null ? null : target.getBuildPhase(type);
      }
      if (phase != null) addToBuildPhase(copy, phase);
    }
    return copy;
  }

  private static void collectTree(@NotNull PBXReference reference, @NotNull List<PBXObject> result) {
    result.add(reference);
    if (reference instanceof PBXGroup) {
      for (PBXReference child : ((PBXGroup)reference).getChildren()) {
        collectTree(child, result);
      }
    }
  }

  /**
   * Gathers references, from one project file or several, and removes them together with all they hold.
   */
  public static final class ReferenceRemover {
    private final java.util.Map<PBXProjectFile, java.util.Set<PBXReference>> myReferences = new java.util.LinkedHashMap<>();

    public void addReference(@NotNull PBXReference reference) {
      myReferences.computeIfAbsent(reference.getFile(), file -> new java.util.LinkedHashSet<>()).add(reference);
    }

    /**
     * Adds the project file's references that point at the paths.
     */
    public void addReferencesForPaths(@NotNull PBXProjectFile file, @NotNull java.util.Collection<String> paths) {
      for (PBXReference each : findReferences(file, paths)) {
        addReference(each);
      }
    }

    /**
     * Adds to the set the gathered references and all they hold.
     */
    public void gatherAllReferences(@NotNull Set<PBXReference> into) {
      List<PBXObject> tree = new ArrayList<>();
      for (java.util.Set<PBXReference> each : myReferences.values()) {
        for (PBXReference reference : each) collectTree(reference, tree);
      }
      for (PBXObject each : tree) into.add((PBXReference)each);
    }

    public void removeAllReferences() {
      for (java.util.Map.Entry<PBXProjectFile, java.util.Set<PBXReference>> each : myReferences.entrySet()) {
        PBXProjectFileManipulator manipulator = each.getKey().getManipulator();
        List<PBXObject> toRemove = new ArrayList<>();
        for (PBXReference reference : each.getValue()) {
          collectTree(reference, toRemove);
        }
        manipulator.myFile.removeObjects(toRemove);
        manipulator.myPendingNotifications.referencesChanged();
        manipulator.myPendingNotifications.buildFilesChanged();
        if (manipulator.myFireNotificationsAutomatically) manipulator.firePendingNotifications();
      }
      myReferences.clear();
    }
  }

  /**
   * Renames the group: one whose folder moves from the old path to the new one keeps pointing at its folder, any
   * other gets the new name.
   */
  public void rename(@NotNull PBXGroup group, @NotNull String oldPath, @NotNull String newPath, @NotNull String newName) {
    String path = group.getPath();
    if (path != null && !FileUtil.pathsEqual(oldPath, newPath)) {
      String parent = new File(path).getParent();
      group.setAttribute("path", parent == null ? newName : FileUtil.toSystemIndependentName(parent) + "/" + newName);
      if (group.getName() != null) group.setAttribute("name", newName);
    }
    else {
      group.setAttribute("name", newName);
    }
    myPendingNotifications.addChangedReference(group);
    myPendingNotifications.referencesChanged();
    if (myFireNotificationsAutomatically) firePendingNotifications();
  }
}
