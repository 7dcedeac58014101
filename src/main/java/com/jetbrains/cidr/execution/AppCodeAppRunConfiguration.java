/*
 * Holds the settings of an application run configuration and saves them as attributes of its XML
 * element: an executable override, the extension-debugging and make-active flags, and the app
 * extension target with its build configuration. getState reads the extension-debugging flag to
 * choose the launcher. The extension info and the list of embedded extensions are only held in
 * memory; writeExternal stores neither.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionInfo;
import com.jetbrains.cidr.execution.options.AppCodeMakeActiveOption;
import com.jetbrains.cidr.execution.options.AppCodeRunConfigurationOption;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an application target; it may run another executable than the target's product, and it may
 * debug an app extension of the application instead of the application itself.
 */
public class AppCodeAppRunConfiguration extends AppCodeRunConfiguration implements CidrExecutableDataHolder {
  /**
   * Attribute names in the stored XML; renaming one makes configurations saved earlier lose that
   * value.
   */
  @NonNls private static final String EXECUTABLE_TARGET = "EXECUTABLE_TARGET";
  @NonNls private static final String EXECUTABLE_PROJECT = "EXECUTABLE_PROJECT";
  @NonNls private static final String EXECUTABLE_PATH = "EXECUTABLE_PATH";
  @NonNls private static final String EXTENSIONS_DEBUGGING = "IS_EXTENSIONS_DEBUGGING";
  @NonNls private static final String EXTENSION_TARGET = "EXTENSION_TARGET";
  @NonNls private static final String EXTENSION_PROJECT = "EXTENSION_PROJECT";
  @NonNls private static final String EXTENSION_CONFIG = "EXTENSION_CONFIG";
  @NonNls private static final String MAKE_ACTIVE = "MAKE_ACTIVE";

  /**
   * Holds either a path or a target; when both are set, writeExternal stores only the path.
   */
  @Nullable private ExecutableData myExecutableData;
  /**
   * Set by the app extension configuration type when it creates a configuration; getState picks
   * the launcher from it.
   */
  private boolean myConfiguredForExtensionsDebugging;
  private boolean myMakeActive;
  /**
   * The target inside may be null, and then getAppExtensionBuildTargetData and the target lookup
   * give null as well.
   */
  @Nullable private BuildTargetAndConfigurationData myAppExtensionData;
  @Nullable private ApplicationExtensionInfo myAppExtensionInfo;
  /**
   * Starts as an empty immutable list, so the getter never returns null.
   */
  @NotNull private List<ApplicationExtensionInfo> myEmbeddedAppExtensionInfoList = Collections.emptyList();

  public AppCodeAppRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** What runs: another target's product or a file; null for the target's own product. */
  @Nullable
  public ExecutableData getExecutableData() {
    return myExecutableData;
  }

  public void setExecutableData(@Nullable ExecutableData executableData) {
    myExecutableData = executableData;
  }

  /** Whether the application is brought to the front once it runs. */
  public boolean getMakeActive() {
    return myMakeActive;
  }

  /** The same flag under the name the options tab reads. */
  public boolean isMakeActive() {
    return myMakeActive;
  }

  public void setMakeActive(boolean makeActive) {
    myMakeActive = makeActive;
  }

  public boolean isConfiguredForExtensionsDebugging() {
    return myConfiguredForExtensionsDebugging;
  }

  public void setIsConfiguredForExtensionsDebugging(boolean configuredForExtensionsDebugging) {
    myConfiguredForExtensionsDebugging = configuredForExtensionsDebugging;
  }

  public void setAppExtensionBuildTargetAndConfigurationData(@Nullable BuildTargetAndConfigurationData data) {
    myAppExtensionData = data;
  }

  /** The app extension target that is debugged, null when none is chosen. */
  @Nullable
  public BuildTargetData getAppExtensionBuildTargetData() {
    return myAppExtensionData == null ? null : myAppExtensionData.target;
  }

  @Nullable
  public PBXTarget getAppExtensionTarget() {
    return doGetPbxTarget(getAppExtensionBuildTargetData());
  }

  @Nullable
  public XCBuildConfiguration getAppExtensionXCBuildConfiguration() {
    return doGetXCBuildConfiguration(myAppExtensionData);
  }

  /** The executable of the debugged app extension built for the destination; null when no extension target is chosen. */
  @Nullable
  public File getAppExtensionExecutableFile(@NotNull BuildDestination destination) {
    PBXTarget target = getAppExtensionTarget();
    XCBuildConfiguration configuration = getAppExtensionXCBuildConfiguration();
    // Both the target and its build configuration must resolve. If the target is chosen but its
    // configuration doesn't resolve, the result is null too.
    return target == null || configuration == null ? null : new BuildConfiguration(target, configuration, destination).getExecutableFile();
  }

  @Override
  @NotNull
  public CidrCommandLineState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    // The make-active override is attached only to the plain launcher; the extension launcher is
    // built from this configuration alone.
    AppCodeLauncher launcher = isConfiguredForExtensionsDebugging() ? new AppCodeAppExtensionLauncher(this) : new AppCodeLauncher(this) {
      // the application comes to the front when the options tab asks for it
      @Override
      protected boolean shouldMakeActive() {
        // Reads the outer configuration's current flag each time the launcher asks, not a copy
        // taken when the launcher was created.
        return isMakeActive();
      }
    };
    return new CidrCommandLineState(environment, launcher);
  }

  @Override
  @NotNull
  protected List<AppCodeRunConfigurationOption> getOptionGroups() {
    // The option is appended to the list the base class returns, so that list must be mutable; the
    // make-active option comes after the base options.
    List<AppCodeRunConfigurationOption> options = super.getOptionGroups();
    options.add(new AppCodeMakeActiveOption());
    return options;
  }

  @Nullable
  public ApplicationExtensionInfo getAppExtensionInfo() {
    return myAppExtensionInfo;
  }

  public void setAppExtensionInfo(@Nullable ApplicationExtensionInfo appExtensionInfo) {
    myAppExtensionInfo = appExtensionInfo;
  }

  /** The app extensions the application embeds. */
  @NotNull
  public List<ApplicationExtensionInfo> getEmbeddedAppExtensionInfoList() {
    return myEmbeddedAppExtensionInfoList;
  }

  public void setEmbeddedAppExtensionInfoList(@NotNull List<ApplicationExtensionInfo> list) {
    // List.copyOf keeps a separate, unmodifiable copy, so later changes to the caller's list don't
    // show here; it throws on null elements.
    myEmbeddedAppExtensionInfoList = List.copyOf(list);
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    String executablePath = element.getAttributeValue(EXECUTABLE_PATH);
    String executableTarget = element.getAttributeValue(EXECUTABLE_TARGET);
    // The path wins when both attributes are present: an element with EXECUTABLE_PATH="/a/b" and
    // EXECUTABLE_TARGET="T" reads back as path data. This mirrors the order writeExternal uses.
    // With neither attribute the override is null.
    myExecutableData = executablePath != null
                       ? new ExecutableData(executablePath)
                       : executableTarget != null
                         ? new ExecutableData(new BuildTargetData(element.getAttributeValue(EXECUTABLE_PROJECT), executableTarget))
                         : null;
    // A missing attribute parses as false, which matches writeExternal writing the flags only when
    // they are true.
    myConfiguredForExtensionsDebugging = Boolean.parseBoolean(element.getAttributeValue(EXTENSIONS_DEBUGGING));
    myMakeActive = Boolean.parseBoolean(element.getAttributeValue(MAKE_ACTIVE));
    String extensionTarget = element.getAttributeValue(EXTENSION_TARGET);
    // The project and configuration attributes may be missing; their names then stay null.
    myAppExtensionData = extensionTarget == null
                         ? null
                         : new BuildTargetAndConfigurationData(element.getAttributeValue(EXTENSION_PROJECT), extensionTarget,
                                                               element.getAttributeValue(EXTENSION_CONFIG));
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    ExecutableData executableData = myExecutableData;
    // With neither a path nor a target, nothing is written, and readExternal later restores a null
    // override.
    if (executableData != null && executableData.path != null) {
      element.setAttribute(EXECUTABLE_PATH, executableData.path);
    }
    else if (executableData != null && executableData.target != null) {
      element.setAttribute(EXECUTABLE_TARGET, executableData.target.targetName);
      if (executableData.target.projectName != null) element.setAttribute(EXECUTABLE_PROJECT, executableData.target.projectName);
    }
    if (myConfiguredForExtensionsDebugging) element.setAttribute(EXTENSIONS_DEBUGGING, Boolean.TRUE.toString());
    if (myMakeActive) element.setAttribute(MAKE_ACTIVE, Boolean.TRUE.toString());
    BuildTargetAndConfigurationData extension = myAppExtensionData;
    // Data whose target is null is not written at all, so it reads back as null and its
    // configuration name is dropped.
    if (extension != null && extension.target != null) {
      element.setAttribute(EXTENSION_TARGET, extension.target.targetName);
      if (extension.target.projectName != null) element.setAttribute(EXTENSION_PROJECT, extension.target.projectName);
      if (extension.configurationName != null) element.setAttribute(EXTENSION_CONFIG, extension.configurationName);
    }
  }
}
