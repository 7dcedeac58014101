package com.jetbrains.cidr.xcode.model;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A target of the project: its name, build configurations, build phases and product.
 */
public abstract class PBXTarget extends PBXObject {
  public static final PBXTarget[] EMPTY_ARRAY = new PBXTarget[0];

  protected PBXTarget(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public String getName() {
    return getString("name");
  }

  @Nullable
  public String getProductName() {
    return getString("productName");
  }

  @Nullable
  @Override
  public String getComment() {
    return getName();
  }

  @Nullable
  public XCConfigurationList getBuildConfigurationList() {
    return resolveAttribute("buildConfigurationList", XCConfigurationList.class);
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildConfigurations() {
    XCConfigurationList list = getBuildConfigurationList();
    return list == null ? Collections.emptyList() : list.getBuildConfigurations();
  }

  @Nullable
  public XCBuildConfiguration getBuildConfiguration(@Nullable String name) {
    for (XCBuildConfiguration each : getBuildConfigurations()) {
      if (each.getName() != null && each.getName().equals(name)) return each;
    }
    return null;
  }

  @NotNull
  public List<PBXBuildPhase> getBuildPhases() {
    return resolveObjectList("buildPhases", PBXBuildPhase.class);
  }

  @NotNull
  public List<PBXTargetDependency> getDependencies() {
    return resolveObjectList("dependencies", PBXTargetDependency.class);
  }

  @Nullable
  public PBXFileReference getProductReference() {
    return resolveAttribute("productReference", PBXFileReference.class);
  }

  /**
   * The name of the project file that holds this target.
   */
  @NotNull
  public String getProjectName() {
    return getFile().getName();
  }

  /**
   * Whether the target's product can be run; only native targets of an executable product type can.
   */
  public boolean isExecutable() {
    return false;
  }

  @NotNull
  public List<XCSwiftPackageProductDependency> getSwiftPackageProductDependencies() {
    return resolveObjectList("packageProductDependencies", XCSwiftPackageProductDependency.class);
  }

  /**
   * The first build phase of the given type, else null.
   */
  @Nullable
  public PBXBuildPhase getBuildPhase(@NotNull PBXBuildPhase.PhaseType type) {
    for (PBXBuildPhase each : getBuildPhases()) {
      if (type.equals(each.getType())) return each;
    }
    return null;
  }

  /**
   * The build phases of the given type, in order.
   */
  @NotNull
  public List<PBXBuildPhase> getBuildPhases(@NotNull PBXBuildPhase.PhaseType type) {
    List<PBXBuildPhase> result = new java.util.ArrayList<>();
    for (PBXBuildPhase each : getBuildPhases()) {
      if (type.equals(each.getType())) result.add(each);
    }
    return result;
  }

  /**
   * The name shown for the target: its name, else its product name, else its object id.
   */
  @NotNull
  public String getDisplayName() {
    String name = getName();
    if (name == null) name = getProductName();
    return name != null ? name : getId().asString();
  }

  /**
   * The build configuration of that name; the same as {@link #getBuildConfiguration(String)}.
   */
  @Nullable
  public XCBuildConfiguration findBuildConfiguration(@Nullable String name) {
    return getBuildConfiguration(name);
  }

  @Nullable
  private String getProductTypeIdentifier() {
    return this instanceof PBXNativeTarget ? ((PBXNativeTarget)this).getProductType() : null;
  }

  public boolean isApplication() {
    return "com.apple.product-type.application".equals(getProductTypeIdentifier());
  }

  public boolean isApplicationExtension() {
    String type = getProductTypeIdentifier();
    return type != null && type.startsWith("com.apple.product-type.app-extension");
  }

  public boolean isFramework() {
    return this instanceof PBXNativeTarget && ((PBXNativeTarget)this).isFramework();
  }

  /** A unit test bundle (XCTest). */
  public boolean isXCTestTests() {
    return "com.apple.product-type.bundle.unit-test".equals(getProductTypeIdentifier());
  }

  /** A UI test bundle (XCUITest). */
  public boolean isXCUITestTests() {
    return "com.apple.product-type.bundle.ui-testing".equals(getProductTypeIdentifier());
  }

  public boolean isAnyXCTestTests() {
    return isXCTestTests() || isXCUITestTests();
  }

  /**
   * The configuration the target builds by default: the default one of its list, else its first.
   */
  @Nullable
  public XCBuildConfiguration getPreferredConfiguration() {
    XCConfigurationList list = getBuildConfigurationList();
    XCBuildConfiguration result = list == null ? null : list.getDefaultConfiguration();
    if (result != null) return result;
    List<XCBuildConfiguration> all = getBuildConfigurations();
    return all.isEmpty() ? null : all.get(0);
  }

  /**
   * The target's configuration named like the given one, else its preferred configuration.
   */
  @Nullable
  public XCBuildConfiguration findSimilarOfPreferredConfiguration(@Nullable XCBuildConfiguration configuration) {
    XCBuildConfiguration result = configuration == null ? null : getBuildConfiguration(configuration.getName());
    return result != null ? result : getPreferredConfiguration();
  }

  /**
   * The build system that builds the target: an external one for a legacy (external build tool)
   * target, else the native one.
   */
  @NotNull
  public com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem.Type getBuildSystem() {
    return this instanceof PBXLegacyTarget
           ? com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem.Type.EXTERNAL
           : com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem.Type.NATIVE;
  }

  /**
   * The files the target's copy-files phases copy to that destination.
   */
  @NotNull
  public List<PBXReference> getCopyFiles(@NotNull PBXCopyFilesBuildPhase.DestinationType destination) {
    List<PBXReference> result = new java.util.ArrayList<>();
    for (PBXBuildPhase each : getBuildPhases(PBXBuildPhase.Type.COPY_FILES)) {
      if (!(each instanceof PBXCopyFilesBuildPhase) || ((PBXCopyFilesBuildPhase)each).getDestinationType() != destination) continue;
      for (PBXBuildFile file : each.getFiles()) {
        PBXReference ref = file.getFileRef();
        if (ref != null) result.add(ref);
      }
    }
    return result;
  }

  /**
   * The files of the target's sources phases that can be found.
   */
  @NotNull
  public List<com.intellij.openapi.vfs.VirtualFile> getSourceFiles() {
    return getSourceFiles(getFile().getBuildSettingsProvider());
  }

  /**
   * The files of the target's sources phases, their paths resolved with the given settings.
   */
  @NotNull
  public List<com.intellij.openapi.vfs.VirtualFile> getSourceFiles(@NotNull com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider settings) {
    List<com.intellij.openapi.vfs.VirtualFile> result = new java.util.ArrayList<>();
    for (PBXReference each : getPhaseReferences(PBXBuildPhase.Type.SOURCES)) {
      com.intellij.openapi.vfs.VirtualFile file = each.findFile(settings);
      if (file != null) result.add(file);
    }
    return result;
  }

  /**
   * The frameworks and libraries the target links (the references of its frameworks phases).
   */
  @NotNull
  public List<PBXReference> getFrameworks() {
    return getPhaseReferences(PBXBuildPhase.Type.FRAMEWORKS);
  }

  /**
   * The targets the target depends on, those that can be found.
   */
  @NotNull
  public List<PBXTarget> getResolvedDependencies() {
    List<PBXTarget> result = new java.util.ArrayList<>();
    for (PBXTargetDependency each : getDependencies()) {
      PBXTarget target = each.resolveTarget();
      if (target != null) result.add(target);
    }
    return result;
  }

  @NotNull
  protected List<PBXReference> getPhaseReferences(@NotNull PBXBuildPhase.PhaseType type) {
    List<PBXReference> result = new java.util.ArrayList<>();
    for (PBXBuildFile file : getBuildFiles(type)) {
      PBXReference ref = file.getFileRef();
      if (ref != null) result.add(ref);
    }
    return result;
  }

  /**
   * The build files of the target's build phases of the type, in phase order.
   */
  @NotNull
  public List<PBXBuildFile> getBuildFiles(@NotNull PBXBuildPhase.PhaseType type) {
    List<PBXBuildFile> result = new java.util.ArrayList<>();
    for (PBXBuildPhase phase : getBuildPhases(type)) {
      result.addAll(phase.getFiles());
    }
    return result;
  }

  /**
   * The target's build phases of the type that the condition accepts.
   */
  @NotNull
  public List<PBXBuildPhase> getBuildPhases(@NotNull PBXBuildPhase.PhaseType type, @NotNull com.intellij.openapi.util.Condition<? super PBXBuildPhase> condition) {
    List<PBXBuildPhase> result = new java.util.ArrayList<>();
    for (PBXBuildPhase each : getBuildPhases(type)) {
      if (condition.value(each)) result.add(each);
    }
    return result;
  }
}
