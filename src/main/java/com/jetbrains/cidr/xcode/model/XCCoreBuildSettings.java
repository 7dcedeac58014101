package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The build settings of one build configuration (of a target, or of the project itself): the resolver reads them from
 * the configuration, its target and project, the SDK and the architectures a subclass gives.
 */
public abstract class XCCoreBuildSettings extends CachingBuildSettingsResolver {
  @NotNull private final Project myProject;

  protected XCCoreBuildSettings(@NotNull Project project) {
    super(project);
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  protected abstract XCBuildConfiguration getBuildConfiguration();

  @NotNull
  @Override
  protected PBXProjectFile getProjectFile() {
    return getBuildConfiguration().getFile();
  }

  /**
   * The target whose configuration this is; null for a configuration of the project itself.
   */
  @Nullable
  @Override
  public PBXTarget getTarget() {
    return getBuildConfiguration().getTarget();
  }

  /**
   * The SDK the configuration builds against (its SDKROOT), else null when that SDK is not installed.
   */
  @Nullable
  public AppleSdk getBaseSdk() {
    return getBuildSetting("SDKROOT").getSdk();
  }

  /**
   * Whether the architectures are given from outside instead of read from the settings.
   */
  protected boolean areArchitecturesOverridden() {
    return areSdkAndArchitectureOverridden();
  }

  /**
   * The text with the build settings it names replaced; the same as {@link #resolveString(String)}.
   */
  @NotNull
  public String resolveText(@NotNull String text) {
    return resolveString(text);
  }

  /**
   * The deployment target of the configuration: the value of the setting DEPLOYMENT_TARGET_SETTING_NAME
   * names, else of the base SDK platform's deployment target setting; null when unset.
   */
  @Nullable
  public String getDeploymentTarget() {
    BuildSetting setting = getDeploymentTargetSetting();
    String result = setting == null ? null : setting.getString();
    return result == null || result.isBlank() ? null : result;
  }

  /**
   * The setting holding the deployment target (see {@link #getDeploymentTarget()}); null when the
   * platform is unknown.
   */
  @Nullable
  public BuildSetting getDeploymentTargetSetting() {
    String settingName = getBuildSetting("DEPLOYMENT_TARGET_SETTING_NAME").getString();
    if (settingName == null || settingName.isBlank()) {
      AppleSdk sdk = getBaseSdk();
      settingName = sdk == null ? null : switch (sdk.getPlatform().getType()) {
        case MACOS -> "MACOSX_DEPLOYMENT_TARGET";
        case IOS, IOS_SIMULATOR -> "IPHONEOS_DEPLOYMENT_TARGET";
        case TVOS, TVOS_SIMULATOR -> "TVOS_DEPLOYMENT_TARGET";
        case WATCH, WATCH_SIMULATOR -> "WATCHOS_DEPLOYMENT_TARGET";
        case XROS, XROS_SIMULATOR -> "XROS_DEPLOYMENT_TARGET";
      };
    }
    return settingName == null ? null : getBuildSetting(settingName);
  }
}
