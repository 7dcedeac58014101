/*
 * Abstract run configuration for Xcode targets that finds the container, target and build
 * configuration to run, validates them and saves its own settings as attributes on the
 * configuration's XML element. checkAndCreateBuildConfiguration does the central work: inside a
 * read action it looks up the stored target, then the named configuration, then that
 * configuration's base SDK. It collects any problems, offers an SDK fix where it can, and builds a
 * BuildConfiguration only when a destination is given. The scheme name, location simulation
 * settings, application language and region are written by writeExternal and read back by
 * readExternal under the same attribute names. The extension manager is called at the end of
 * editor creation, validation, reading, writing and cloning, so extensions always see the base
 * state already set.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo;
import com.jetbrains.cidr.execution.localization.AppCodeApplicationLanguageController;
import com.jetbrains.cidr.execution.localization.ApplicationLanguage;
import com.jetbrains.cidr.execution.localization.ApplicationRegion;
import com.jetbrains.cidr.execution.options.AppCodeApplicationLanguageOption;
import com.jetbrains.cidr.execution.options.AppCodeApplicationRegionOption;
import com.jetbrains.cidr.execution.options.AppCodeLocationSimulationOption;
import com.jetbrains.cidr.execution.options.AppCodeOptionsEditorBase;
import com.jetbrains.cidr.execution.options.AppCodeRunConfigurationOption;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XCContainer;
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppCodeRunConfiguration extends CidrRunConfiguration<AppCodeBuildConfiguration, AppCodeBuildTarget<?>>
                                              implements AppCodeRunProfile {
  public static final Key<AppExtensionsDebugInfo> APPLICATION_EXTENSION_DEBUG_INFO_KEY = Key.create("APPLICATION_EXTENSION_DEBUG_INFO_KEY");

  /**
   * Attribute names shared by the write and read helpers below; renaming one means settings saved
   * earlier are no longer found and fall back to their defaults on read.
   */
  @NonNls private static final String IS_LOCATION_SIMULATION_ALLOWED = "IS_LOCATION_SIMULATION_ALLOWED";
  @NonNls private static final String LOCATION_SCENARIO_ID = "LOCATION_SCENARIO_ID";
  @NonNls private static final String LOCATION_SCENARIO_TYPE = "LOCATION_SCENARIO_TYPE";
  @NonNls private static final String APPLICATION_LANGUAGE = "APPLICATION_LANGUAGE";
  @NonNls private static final String APPLICATION_REGION = "APPLICATION_REGION";

  /**
   * Explicit container override that getContainer checks first; writeExternal does not save it,
   * and only clone carries it over.
   */
  @Nullable private XCContainer myContainer;
  /**
   * Saved as the SCHEME_NAME attribute and passed into every BuildConfiguration created by
   * checkAndCreateBuildConfiguration.
   */
  @NlsSafe @Nullable private String mySchemeName;
  @Nullable private LocationScenarioReference myLocationScenarioReference;
  /**
   * Defaults to true, and readLocationSimulationSettings also treats a missing attribute as true,
   * so configurations saved without it allow simulation.
   */
  private boolean myIsLocationSimulationAllowed = true;

  /**
   * Start at the defaults; readExternal replaces both with values parsed from the stored
   * attributes.
   */
  @NotNull private ApplicationLanguage myApplicationLanguage = ApplicationLanguage.getDefault();
  @NotNull private ApplicationRegion myApplicationRegion = ApplicationRegion.getDefault();

  public AppCodeRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
    // Guards the unchecked cast in getType, which relies on every factory for this class producing
    // an AppCodeRunConfigurationType.
    assert factory.getType() instanceof AppCodeRunConfigurationType;
  }

  @NotNull
  public AppCodeRunConfigurationType getType() {
    return (AppCodeRunConfigurationType)getConfigurationFactory().getType();
  }

  @Override
  public boolean canRunOn(@NotNull ExecutionTarget target) {
    // Only AppCodeExecutionTarget is accepted, which matches
    // getResolveConfiguration(ExecutionTarget) returning null for any other target kind.
    return target instanceof AppCodeExecutionTarget;
  }

  @NotNull
  public AppCodeBuildConfigurationHelper getHelper() {
    // The helper is fetched from the type for the current project on every call and is never
    // cached in a field.
    return getType().getHelper(getProject());
  }

  @NotNull
  public List<BuildDestination> getDestinations() {
    return getHelper().getDestinations(getConfiguration());
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Tab order is fixed: the Configuration tab always comes first, then the Options tab only when
    // getOptionGroups is non-empty, then any editors the extensions append.
    SettingsEditorGroup<AppCodeRunConfiguration> group = new SettingsEditorGroup<>();
    group.addEditor(ExecutionBundle.message("run.configuration.configuration.tab.title"), getType().createEditor(getProject()));

    if (!getOptionGroups().isEmpty()) {
      group.addEditor(
        AppCodeBundle.message("run.configuration.options.tab.title"),
        new AppCodeOptionsEditorBase<AppCodeRunConfiguration>((List)getOptionGroups())
      );
    }

    AppCodeRunConfigurationExtensionManager.getInstance().appendEditors(this, group);
    return group;
  }

  @NotNull
  protected List<AppCodeRunConfigurationOption> getOptionGroups() {
    // Location simulation, language and region options by default; a subclass can override this to
    // return an empty list, which hides the Options tab entirely.
    return ContainerUtil.newArrayList(new AppCodeLocationSimulationOption(),
                                      new AppCodeApplicationLanguageOption(),
                                      new AppCodeApplicationRegionOption());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in order: base checks first, then the Xcode target, configuration and SDK, then
    // extensions, so the first failing stage decides the reported error.
    super.checkConfiguration();

    BuildConfigurationProblems problems = new BuildConfigurationProblems();
    // A null destination is passed down, so only validity is checked and no BuildConfiguration is
    // built; the collected messages become the HTML error text.
    if (!checkBuildConfiguration(problems)) {
      throw new RuntimeConfigurationError(problems.getHtmlProblems());
    }

    try {
      AppCodeRunConfigurationExtensionManager.getInstance().validateConfiguration(this, false);
    }
    catch (RuntimeConfigurationException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeConfigurationException(e.getMessage());
    }
  }

  /**
   * Returns the explicitly set container, otherwise the container of the matching scheme, the target's project,
   * the workspace if it is the project root, or the first workspace project.
   */
  @Nullable
  public XCContainer getContainer() {
    XCContainer result = myContainer;
    if (result != null) {
      return result;
    }

    XcodeSchemesManager schemesManager = XcodeSchemesManager.getInstance(getProject());
    // The scheme is looked up by this configuration's name, not by mySchemeName.
    result = schemesManager.getContainer(schemesManager.findScheme(getName()));
    if (result != null) {
      return result;
    }

    PBXTarget target = getTarget();
    result = target != null ? target.getFile() : null;
    if (result != null) {
      return result;
    }

    XcodeMetaData metaData = XcodeMetaData.getInstance(getProject());
    XCWorkspaceFile workspace = metaData.getWorkspaceFile();
    // The workspace counts only when it is itself the project root; otherwise the first workspace
    // project is used, and null results when there are none.
    result = workspace != null && workspace.isProjectRoot() ? workspace : null;
    if (result != null) {
      return result;
    }

    return ContainerUtil.getFirstItem(metaData.getWorkspaceProjects());
  }

  public void setContainer(@Nullable XCContainer container) {
    myContainer = container;
  }

  @Nullable
  public String getSchemeName() {
    return mySchemeName;
  }

  public void setSchemeName(@Nullable String schemeName) {
    mySchemeName = schemeName;
  }

  @Override
  @Nullable
  public BuildConfiguration getBuildConfiguration(@Nullable BuildDestination destination) {
    // No problem collector is passed, so an invalid setup just yields null without any messages.
    return getBuildConfiguration(destination, null);
  }

  @Nullable
  public BuildConfiguration getBuildConfiguration(@Nullable BuildDestination destination, 
                                                  @Nullable BuildConfigurationProblems reportBuildConfigurationIssues) {
    // Takes the second half of the pair, which is null when validation fails or when the
    // destination is null.
    return checkAndCreateBuildConfiguration(destination, reportBuildConfigurationIssues).second;
  }

  @Nullable
  public PBXTarget getTarget() {
    return doGetPbxTarget(getBuildTargetData());
  }

  @Nullable
  protected PBXTarget doGetPbxTarget(@Nullable BuildTargetData buildTargetData) {
    if (buildTargetData == null) {
      return null;
    }
    // Cast because the helper returns a generic build target; a target that cannot be found gives
    // a null PBXTarget.
    AppCodeBuildTarget<?> adapter = (AppCodeBuildTarget)getHelper().findTarget(buildTargetData);
    return adapter != null ? adapter.getTarget() : null;
  }

  @Nullable
  protected BuildTargetData getBuildTargetData() {
    BuildTargetAndConfigurationData buildTargetAndConfigurationData = getTargetAndConfigurationData();
    return buildTargetAndConfigurationData != null ? buildTargetAndConfigurationData.target : null;
  }

  @Nullable
  public XCBuildConfiguration getConfiguration() {
    // Goes from stored data to the helper's target, then to the named configuration adapter,
    // returning null at any step that finds nothing.
    return doGetXCBuildConfiguration(getTargetAndConfigurationData());
  }

  @Nullable
  protected XCBuildConfiguration doGetXCBuildConfiguration(@Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData) {
    if (buildTargetAndConfigurationData == null) {
      return null;
    }

    AppCodeBuildConfigurationHelper helper = getHelper();
    AppCodeBuildTarget<?> target = (AppCodeBuildTarget)helper.findTarget(buildTargetAndConfigurationData.target);
    AppCodeBuildConfiguration adapter = helper.findConfiguration(target, buildTargetAndConfigurationData.configurationName);
    return adapter != null ? adapter.getBuildConfiguration() : null;
  }

  public void setLocationScenarioReference(@Nullable LocationScenarioReference locationScenarioReference) {
    myLocationScenarioReference = locationScenarioReference;
  }

  @Nullable
  public LocationScenarioReference getLocationScenarioReference() {
    return myLocationScenarioReference;
  }

  @NotNull
  public ApplicationLanguage getApplicationLanguage() {
    return myApplicationLanguage;
  }

  @NotNull
  public ApplicationRegion getApplicationRegion() {
    return myApplicationRegion;
  }

  public void setApplicationLanguage(@NotNull ApplicationLanguage applicationLanguage) {
    myApplicationLanguage = applicationLanguage;
  }

  public void setApplicationRegion(@NotNull ApplicationRegion applicationRegion) {
    myApplicationRegion = applicationRegion;
  }

  public void setIsLocationSimulationAllowed(boolean isLocationSimulationAllowed) {
    myIsLocationSimulationAllowed = isLocationSimulationAllowed;
  }

  public boolean getIsLocationSimulationAllowed() {
    return myIsLocationSimulationAllowed;
  }

  @Nullable
  @Override
  public OCResolveConfiguration getResolveConfiguration(@NotNull ExecutionTarget target) {
    return target instanceof AppCodeExecutionTarget
           ? getResolveConfiguration(((AppCodeExecutionTarget)target).getDestination())
           : null;
  }

  @Nullable
  public OCResolveConfiguration getResolveConfiguration(@NotNull BuildDestination destination) {
    XCBuildConfiguration configuration = getConfiguration();
    // The resolve configuration depends on both the selected build configuration and the
    // destination, and is null without a configuration.
    return configuration != null ? XcodeMetaData.getResolveConfiguration(configuration, destination) : null;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // getAttributeValue returns null when the attribute is absent, so reading resets the scheme
    // name rather than keeping an earlier value.
    mySchemeName = element.getAttributeValue("SCHEME_NAME");

    readLocationSimulationSettings(element);
    readApplicationLanguage(element);
    readApplicationRegion(element);

    // Extensions read last, after all base fields are restored from the same element.
    AppCodeRunConfigurationExtensionManager.getInstance().readExternal(this, element);
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Omitted when null, which readExternal turns back into null.
    if (mySchemeName != null) {
      element.setAttribute("SCHEME_NAME", mySchemeName);
    }

    writeLocationSimulationSettings(element);
    writeApplicationLanguage(element);
    writeApplicationRegion(element);

    AppCodeRunConfigurationExtensionManager.getInstance().writeExternal(this, element);
  }

  @NotNull
  @Override
  protected BuildTargetAndConfigurationData createBuildTargetAndConfigurationData(@Nullable String projectName,
                                                                                  @Nullable String targetName,
                                                                                  @Nullable String configName) {
    // When no project name is stored but a target name is, the project is taken from the file name
    // of the first suitable target; if no target is found, the project stays null.
    if (projectName == null && targetName != null) {
      AppCodeBuildTarget<?> target = (AppCodeBuildTarget)getHelper().findFirstSuitableTarget(targetName);
      if (target != null) {
        projectName = target.getTarget().getFile().getName();
      }
    }
    return new BuildTargetAndConfigurationData(projectName, targetName, configName);
  }

  @Override
  public RunConfiguration clone() {
    // Each base field is copied explicitly onto the clone, then the extension manager copies
    // extension data from this instance to the result.
    AppCodeRunConfiguration result = (AppCodeRunConfiguration)super.clone();
    result.myContainer = myContainer;
    result.myLocationScenarioReference = myLocationScenarioReference;
    result.myIsLocationSimulationAllowed = myIsLocationSimulationAllowed;
    result.myApplicationLanguage = myApplicationLanguage;
    result.myApplicationRegion = myApplicationRegion;

    AppCodeRunConfigurationExtensionManager.getInstance().copyConfiguration(this, result);

    return result;
  }

  private void readLocationSimulationSettings(@NotNull Element element) {
    String isLocationSimulationAllowed = element.getAttributeValue(IS_LOCATION_SIMULATION_ALLOWED);
    // A missing attribute gives true; otherwise Boolean.parseBoolean applies, so any value other
    // than "true" in any letter case, for example "yes", gives false.
    myIsLocationSimulationAllowed = isLocationSimulationAllowed == null || Boolean.parseBoolean(isLocationSimulationAllowed);

    String locationScenarioId = element.getAttributeValue(LOCATION_SCENARIO_ID);
    String locationScenarioType = element.getAttributeValue(LOCATION_SCENARIO_TYPE);
    myLocationScenarioReference = LocationScenarioReference.create(locationScenarioId, locationScenarioType);
  }

  private void readApplicationLanguage(@NotNull Element element) {
    myApplicationLanguage = AppCodeApplicationLanguageController.parseLanguageOption(element.getAttributeValue(APPLICATION_LANGUAGE));
  }

  private void readApplicationRegion(@NotNull Element element) {
    myApplicationRegion = AppCodeApplicationLanguageController.parseRegion(element.getAttributeValue(APPLICATION_REGION));
  }

  private void writeLocationSimulationSettings(@NotNull Element element) {
    // Always written, even when true, so the saved value is explicit.
    element.setAttribute(IS_LOCATION_SIMULATION_ALLOWED, Boolean.toString(myIsLocationSimulationAllowed));
    // Both scenario attributes are written only when a reference is set; otherwise they are absent
    // and read back as null.
    if (myLocationScenarioReference != null) {
      element.setAttribute(LOCATION_SCENARIO_ID, myLocationScenarioReference.getIdentifier());
      element.setAttribute(LOCATION_SCENARIO_TYPE, myLocationScenarioReference.getReferenceType().getValue());
    }
  }

  private void writeApplicationLanguage(@NotNull Element element) {
    // Language and region ids are always written, including the defaults.
    element.setAttribute(APPLICATION_LANGUAGE, myApplicationLanguage.getLanguageId());
  }

  private void writeApplicationRegion(@NotNull Element element) {
    element.setAttribute(APPLICATION_REGION, myApplicationRegion.getId());
  }

  protected ExecutionException unsupportedPlatform(@NotNull AppCodeRunParameters parameters) {
    // Builds the exception from this type and the destination's platform; the caller decides when
    // to throw it.
    return OCInstaller.unsupportedPlatform(getType(), parameters.getDestination().getPlatform());
  }

  public boolean checkBuildConfiguration(@Nullable BuildConfigurationProblems problems) {
    // Destination is null here, so only the boolean half of the pair is meaningful.
    return checkAndCreateBuildConfiguration(null, problems).first;
  }

  @NotNull
  public Pair<Boolean, BuildConfiguration> checkAndCreateBuildConfiguration(@Nullable BuildDestination destination,
                                                                            @Nullable BuildConfigurationProblems problems) {
    BuildTargetAndConfigurationData data = getTargetAndConfigurationData();

    AppCodeBuildConfigurationHelper helper = getHelper();
    // Checks the stored data first and may already add problems; the model lookups below run only
    // when the data is both present and valid.
    boolean validData = BuildTargetAndConfigurationData.checkData(helper, data, problems);

    // Failure result used when the stored data is missing or invalid.
    Pair<Boolean, BuildConfiguration> result = Pair.create(false, null);
    if (data != null && validData) {
      //noinspection FunctionalExpressionCanBeFolded
      result = ApplicationManager.getApplication().runReadAction(((NullableComputable<Pair<Boolean, BuildConfiguration>>)() -> {
        AppCodeBuildTarget<?> target = (AppCodeBuildTarget)helper.findTarget(data.target);
        if (target == null) {
          if (problems != null) {
            problems.problems.add(
              CidrExecutionBundle.message("build.configuration.parameterNotFound", helper.getTargetTitle(),
                                          data.target == null ? null : data.target.getDisplayString()));
          }
          // Each failing lookup adds one message, if a collector was given, and returns false with
          // no BuildConfiguration.
          return Pair.create(false, null);
        }

        AppCodeBuildConfiguration adapter = helper.findConfiguration(target, data.configurationName);
        if (adapter == null) {
          if (problems != null) {
            problems.problems.add(
              CidrExecutionBundle.message("build.configuration.parameterNotFound", helper.getConfigurationTitle(), data.configurationName));
          }
          return Pair.create(false, null);
        }

        XCBuildConfiguration config = adapter.getBuildConfiguration();
        // The base SDK is resolved from the raw build settings; null means the configured SDK
        // could not be resolved, and its unresolved name is reported.
        AppleSdk sdk = XCBuildSettings.getRawBuildSettings(config).getBaseSdk();
        if (sdk == null) {
          if (problems != null) {
            String sdkName = XCBuildSettings.getRawBuildSettings(config).getBaseSdkBuildSetting().getString();
            problems.problems.add(CidrExecutionBundle.message("build.configuration.parameterNotFound", AppCodeBundle.message("sdk"), sdkName));

            // A fix is offered only when a collector was passed and the helper finds an available
            // SDK for this configuration.
            AppleSdk availableSdk = helper.findAvailableSdk(config);
            if (availableSdk != null) {
              problems.fixes.add(new BuildConfigurationProblems.Fix(
                AppCodeBundle.message("build.configuration.fixSdk", availableSdk.getDisplayName(), target.getName())) {
                @Override
                public void apply() {
                  // Reads the setting again when the fix is applied, sets it to the available
                  // SDK's name and stores it back into the configuration.
                  BuildSetting buildSetting = XCBuildSettings.getRawBuildSettings(config).getBaseSdkBuildSetting();
                  buildSetting.setUnresolvedString(availableSdk.getName());
                  config.setBuildSetting(buildSetting);
                }
              });
            }
          }
          return Pair.create(false, null);
        }

        // A valid setup with a null destination returns (true, null), which
        // checkBuildConfiguration relies on.
        return Pair.create(true, (destination == null ? null : new BuildConfiguration(target.getTarget(), config, destination, getSchemeName())));
      }));
    }
    return result;
  }

  /**
   * Both constructors check that the files exist before setting the fields, so a built instance
   * only holds paths that existed at construction time.
   */
  public static class ProductAndExecutable {
    @NotNull public final File product;
    @NotNull public final File executable;

    public ProductAndExecutable(@NotNull File product, @NotNull File executable) throws ExecutionException {
      // The product is checked first, so when both files are missing only the product error is
      // reported.
      if (!product.exists()) throw new ExecutionException(AppCodeBundle.message("run.productFileNotFound", product.getPath()));
      if (!executable.exists()) throw new ExecutionException(AppCodeBundle.message("run.executableFileNotFound", executable.getPath()));
      this.product = product;
      this.executable = executable;
    }

    public ProductAndExecutable(@Nullable File product, @Nullable File executable, @NotNull String targetName) throws ExecutionException {
      // This variant tells a null file, meaning the target has no such output, apart from a file
      // that is missing on disk, and names the target in both messages.
      if (product == null || !product.exists()) {
        if (product == null) throw new ExecutionException(AppCodeBundle.message("run.noProductForTarget", targetName));
        throw new ExecutionException(AppCodeBundle.message("run.productFileNotFoundForTarget", targetName, product.getPath()));
      }
      if (executable == null || !executable.exists()) {
        if (executable == null) throw new ExecutionException(AppCodeBundle.message("run.noExecutableForTarget", targetName));
        throw new ExecutionException(AppCodeBundle.message("run.executableFileNotFoundForTarget", targetName, executable.getPath()));
      }
      this.product = product;
      this.executable = executable;
    }
  }
}
