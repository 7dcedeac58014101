package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item of the project's group tree (a file reference or a group), located by {@code path}
 * relative to its {@code sourceTree}.
 */
public abstract class PBXReference extends PBXObject {
  @NonNls public static final String SOURCE_TREE_GROUP = "<group>";
  @NonNls public static final String SOURCE_TREE_ABSOLUTE = "<absolute>";
  @NonNls public static final String SOURCE_TREE_SOURCE_ROOT = "SOURCE_ROOT";

  /**
   * The files whose encoding a project changed through its own model, each with that project; the
   * tracker of encoding changes clears the mark and leaves that project out.
   */
  private static final java.util.Map<VirtualFile, com.intellij.openapi.project.Project> ourUpdatingEncodingFromModel =
    new java.util.concurrent.ConcurrentHashMap<>();

  protected PBXReference(@NotNull PBXProjectFile file) {
    super(file);
  }

  /**
   * Clears the mark of a file whose encoding is being changed through a project's model; the project
   * that set it, else null.
   */
  @Nullable
  public static com.intellij.openapi.project.Project clearUpdatingEncodingFromModel(@NotNull VirtualFile file) {
    return ourUpdatingEncodingFromModel.remove(file);
  }

  @Nullable
  public String getName() {
    return getString("name");
  }

  @Nullable
  public String getPath() {
    return getString("path");
  }

  @Nullable
  public String getSourceTree() {
    return getString("sourceTree");
  }

  /**
   * The name shown in the project tree: the name, else the last segment of the path.
   */
  @Nullable
  public String getDisplayName() {
    String name = getName();
    if (name != null) return name;
    String path = getPath();
    return path == null ? null : new File(path).getName();
  }

  @Nullable
  @Override
  public String getComment() {
    return getDisplayName();
  }

  /**
   * Whether the reference stands for a location on disk (a group without a path only groups).
   */
  public boolean isPhysical() {
    return getPath() != null;
  }

  public boolean isLinkedProject() {
    return false;
  }

  public boolean isDirectoryRef() {
    return false;
  }

  public boolean isAssetCatalog() {
    return false;
  }

  @Nullable
  public String resolvePath() {
    return resolvePath(getFile().getBuildSettingsProvider());
  }

  /**
   * The absolute path: the path resolved against the location its source tree names (the parent
   * group, the project's base directory, or a build setting).
   */
  @Nullable
  public String resolvePath(@NotNull BuildSettingsProvider provider) {
    String path = getPath();
    String sourceTree = getSourceTree();
    String base;
    if (SOURCE_TREE_ABSOLUTE.equals(sourceTree)) {
      base = null;
    }
    else if (sourceTree == null || SOURCE_TREE_GROUP.equals(sourceTree)) {
      PBXGroup parent = getFile().resolveParentObject(this);
      base = parent == null ? getFile().getBaseDir().getPath() : parent.resolvePath(provider);
    }
    else if (SOURCE_TREE_SOURCE_ROOT.equals(sourceTree)) {
      base = getFile().getBaseDir().getPath();
    }
    else {
      base = provider.getBuildSetting(sourceTree).getValue();
      if (base == null) return null;
    }
    if (path == null || path.isEmpty()) return base;
    if (base == null || FileUtil.isAbsolute(path)) return FileUtil.toSystemIndependentName(path);
    return FileUtil.toSystemIndependentName(new File(base, path).getPath());
  }

  @Nullable
  public VirtualFile findFile() {
    return findFile(getFile().getBuildSettingsProvider());
  }

  @Nullable
  public VirtualFile findFile(@NotNull BuildSettingsProvider provider) {
    String path = resolvePath(provider);
    return path == null ? null : StandardFileSystems.local().findFileByPath(path);
  }

  @Nullable
  public VirtualFile refreshAndFindFile() {
    String path = resolvePath();
    return path == null ? null : StandardFileSystems.local().refreshAndFindFileByPath(path);
  }

  /**
   * The reference that is a member of targets for this one: the variant or version group a
   * localized or versioned file lies in, else the reference itself.
   */
  @NotNull
  public static PBXReference effectiveTargetMember(@NotNull PBXReference reference) {
    PBXGroup parent = reference.getFile().resolveParentObject(reference);
    return parent instanceof PBXVariantGroup || parent instanceof XCVersionGroup ? parent : reference;
  }

  /**
   * Whether the reference stands for no place on disk: a group without a path of its own.
   */
  public boolean isVirtual() {
    return getPath() == null;
  }

  /**
   * The Xcode file type id of the reference (e.g. sourcecode.c.objc); null for one that names no type.
   */
  @Nullable
  public String getFileTypeId() {
    return null;
  }

  /**
   * The file type of the reference, found by its type id, else by its file name.
   */
  @Nullable
  public com.jetbrains.cidr.xcode.frameworks.AppleFileType getFileType() {
    com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager manager = com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager.getInstance();
    com.jetbrains.cidr.xcode.frameworks.AppleFileType result = manager.findFileTypeById(getFileTypeId());
    return result != null ? result : manager.findFileTypeByFilename(getFileName());
  }

  /**
   * The last part of the reference's path, else its name.
   */
  @Nullable
  public String getFileName() {
    String path = getPath();
    if (path == null) path = getName();
    return path == null ? null : new File(path).getName();
  }

  /**
   * The group that holds the reference, null for the main group and references in no group.
   */
  @Nullable
  public PBXGroup getParent() {
    return getFile().resolveParentObject(this);
  }

  /**
   * Whether the reference is a product of a target (it stands in the project's products group).
   */
  public boolean isProductReference() {
    PBXGroup products = getFile().getProjectObject().getProductRefGroup();
    return products != null && products.getChildren().contains(this);
  }

  /**
   * The native target whose product this reference is, else null.
   */
  @Nullable
  public PBXNativeTarget findTargetForProduct(@Nullable BuildSettingsProvider settingsProvider) {
    return getFile().findTargetForProduct(this, settingsProvider);
  }

  /**
   * The build files that add this reference to a build phase.
   */
  @NotNull
  public java.util.List<PBXBuildFile> findBuildFiles() {
    return getFile().getBuildFilesFor(this);
  }

  /**
   * The targets (of the given class, all with null) whose build phases hold this reference.
   */
  @NotNull
  public <T extends PBXTarget> java.util.List<T> findTargets(@Nullable Class<T> targetClass) {
    return getFile().getTargetsFor(this, targetClass);
  }

  /**
   * The reference itself when it has a place on disk, else its nearest ancestor group that has one; null when none has.
   */
  @Nullable
  public PBXReference findPhysicalParent() {
    for (PBXReference current = this; current != null; current = current.getParent()) {
      if (current.isPhysical()) return current;
    }
    return null;
  }

  /**
   * Whether this reference is the given one or lies under it.
   */
  public boolean isDescendantOf(@NotNull PBXReference ancestor) {
    for (PBXReference current = this; current != null; current = current.getParent()) {
      if (current.equals(ancestor)) return true;
    }
    return false;
  }

  /**
   * The PSI file or directory the reference points at; null when it points at nothing on disk.
   */
  @Nullable
  public com.intellij.psi.PsiFileSystemItem findPsiElement() {
    VirtualFile file = findFile();
    return file == null ? null : com.intellij.psi.util.PsiUtilCore.findFileSystemItem(getFile().getProject(), file);
  }

  /**
   * The loaded project this reference links in; null when it links none or that project is not loaded.
   */
  @Nullable
  public PBXProjectFile getLinkedProject() {
    VirtualFile file = isLinkedProject() ? findFile() : null;
    return file == null ? null : XcodeMetaData.getInstance(getFile().getProject()).findProject(file);
  }

  /**
   * Whether the reference points at a framework bundle.
   */
  public boolean isFramework() {
    com.jetbrains.cidr.xcode.frameworks.AppleFileType type = getFileType();
    return type != null && type.isFrameworkWrapper();
  }
}
