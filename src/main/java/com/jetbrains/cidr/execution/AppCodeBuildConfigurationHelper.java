/*
 * Works out which Xcode targets, build configurations and run destinations a run configuration can
 * use, and reads app extension metadata from the built product's Info.plist. getDestinations is
 * the main path. It takes the configuration's base SDK and supported platform types, then appends
 * Mac, iOS and tvOS destinations in that order. For each platform type it picks a preferred SDK
 * and re-reads the build settings with that SDK, then lists connected devices, registered
 * simulators or host architectures. The result is filtered by the run configuration type. The
 * instance keeps only the run configuration type, the project and the default-device flag;
 * everything else comes from application-wide singletons.
 */
package com.jetbrains.cidr.execution;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionInfo;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorConfiguration;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorsRegistry;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXCopyFilesBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeBuildConfigurationHelper extends CidrBuildConfigurationHelper<AppCodeBuildConfiguration, AppCodeBuildTarget<?>> {
  /**
   * Compared with the resolved CFBundlePackageType in getApplicationExtensionInfo; only a plist
   * with exactly this package type yields an extension type and bundle id.
   */
  @NonNls private static final String EXTENSION_BUNDLE_PACKAGE_TYPE = "XPC!";

  /**
   * Single-element list that buildArchs returns when a product declares no architectures, so
   * callers never see an empty build architecture list and addDevices can always fall back to the
   * first entry.
   */
  private static final List<ArchitectureValue> FALLBACK_BUILD_ARCHS = Collections.singletonList(new ArchitectureValue(""));

  @NotNull private final AppCodeRunConfigurationType myType;
  @NotNull private final Project myProject;
  /**
   * When false, getDefaultDestination passes over device destinations that carry no device object
   * and prefers the next destination.
   */
  private final boolean mySuggestDefaultDevices;

  /**
   * Intersects the targeted and supported device families, each defaulting to 1 when unset, and
   * returns IPAD only when 2 is present and 1 is absent. For example {2} gives IPAD, while {1,2}
   * or an empty intersection gives IOS_ANY.
   */
  @NotNull private static final Function<XCBuildSettings, AMDevice.Type> IOS_DEVICE_TYPE_SELECTOR = settings -> {
    final Set<Integer> families = getSupportedFamilies(settings, 1);

    final boolean hasIPad = families.contains(2);
    final boolean hasIPhone = families.contains(1);

    final boolean ipadOnly = hasIPad && !hasIPhone;
    return ipadOnly ? AMDevice.Type.IPAD : AMDevice.Type.IOS_ANY;
  };

  /**
   * tvOS builds always ask the device manager for TV devices, whatever the settings say.
   */
  @NotNull private static final Function<XCBuildSettings, AMDevice.Type> TV_DEVICE_TYPE_SELECTOR = settings -> AMDevice.Type.TV;

  /**
   * Convenience constructor that leaves default-device suggestion off.
   */
  public AppCodeBuildConfigurationHelper(@NotNull AppCodeRunConfigurationType type, @NotNull Project project) {
    this(type, project, false);
  }

  public AppCodeBuildConfigurationHelper(@NotNull AppCodeRunConfigurationType type, @NotNull Project project, boolean suggestDefaultDevices) {
    myType = type;
    myProject = project;
    mySuggestDefaultDevices = suggestDefaultDevices;
  }

  @NotNull
  public List<AppCodeBuildTarget<?>> getTargets() {
    // Guava's Lists.transform returns a lazy view, so adapt runs on every element access rather
    // than once here.
    return Lists.transform(myType.getTargets(myProject), AppCodeBuildTarget::adapt);
  }

  @Override
  public <T extends AppCodeBuildTarget<?>> T findTarget(@Nullable BuildTargetData targetData, @NotNull List<T> targets) {
    return doFindTarget(targetData, targets);
  }

  /**
   * Returns the first target whose project file name matches case-insensitively and whose target
   * name matches exactly. A null lookup key or no match gives null.
   */
  public static <T extends AppCodeBuildTarget<?>> T doFindTarget(@Nullable BuildTargetData targetData, @NotNull List<T> targets) {
    if (targetData == null) return null;

    for (T each : targets) {
      if (each.getTarget().getFile().getName().equalsIgnoreCase(targetData.projectName) &&
          each.getName().equals(targetData.targetName)) {
        return each;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public List<AppCodeBuildTarget<PBXNativeTarget>> getRunTargets() {
    // Only executable targets count as run targets; the list is again a lazy adapted view over the
    // metadata.
    return Lists.transform(XcodeMetaData.getInstance(myProject).getExecutableTargets(), AppCodeBuildTarget::adapt);
  }

  @Override
  public boolean hasTargetsInSeveralProjects() {
    // True only when the metadata holds more than one project, meaning target names alone may be
    // ambiguous.
    return XcodeMetaData.getInstance(myProject).getAllProjects().size() > 1;
  }

  @Override
  @Nullable
  public AppCodeBuildTarget<PBXNativeTarget> findRunTarget(@Nullable BuildTargetData data) {
    // Same lookup as findTarget, limited to executable targets.
    return findTarget(data, getRunTargets());
  }

  @Nullable
  public PBXNativeTarget getDefaultRunTargetFor(@Nullable PBXTarget target) {
    // A target is its own default run target only when it is a native, executable target;
    // everything else yields null.
    return target instanceof PBXNativeTarget && target.isExecutable()? (PBXNativeTarget)target : null;
  }


  @Override
  @NotNull
  public List<AppCodeBuildConfiguration> getConfigurations(@Nullable AppCodeBuildTarget<?> target) {
    return target == null ? Collections.emptyList() : target.getBuildConfigurations();
  }

  @Override
  @Nullable
  public AppCodeBuildConfiguration getDefaultConfiguration(@Nullable AppCodeBuildTarget<?> target) {
    // The target's preferred configuration wins. When there is none, the first configuration of
    // the target is used, and a null target ends with an empty list and so a null result.
    AppCodeBuildConfiguration result = AppCodeBuildConfiguration.adapt(target == null ? null : target.getTarget().getPreferredConfiguration());
    if (result == null) {
      result = ContainerUtil.getFirstItem(getConfigurations(target));
    }
    return result;
  }

  @Override
  @Nullable
  public BuildTargetAndConfigurationData findSimilarValidInTargets(@Nullable AppCodeBuildTarget<?> selectedTarget,
                                                                   @Nullable AppCodeBuildConfiguration selectedConfiguration,
                                                                   @NotNull List<AppCodeBuildTarget<?>> targetsWithContext) {
    // A replacement is searched for only when the chosen target is no longer among the offered
    // targets and a configuration was chosen. The first offered target that has a configuration of
    // the same name wins, provided its base SDK platform is compatible with the original
    // configuration's platform.
    if (selectedConfiguration != null && !targetsWithContext.contains(selectedTarget)) {
      final AppleSdk selectedSdk = XCBuildSettings.getRawBuildSettings(selectedConfiguration.getBuildConfiguration()).getBaseSdk();
      if (selectedSdk != null) {
        for (AppCodeBuildTarget<?> eachTarget : targetsWithContext) {
          final XCBuildConfiguration similarConfiguration = eachTarget.getTarget().findBuildConfiguration(selectedConfiguration.getName());
          final AppleSdk similarSdk = similarConfiguration == null ? null : XCBuildSettings.getRawBuildSettings(similarConfiguration).getBaseSdk();
          if (similarSdk != null && selectedSdk.getPlatform().isCompatiblePlatform(similarSdk.getPlatform())) {
            selectedTarget = eachTarget;
            selectedConfiguration = AppCodeBuildConfiguration.adapt(similarConfiguration);
            break;
          }
        }
      }
    }

    // A pair is returned only if the final target is in the offered list. An unresolved SDK or no
    // compatible match therefore gives null, not the stale selection.
    return selectedConfiguration != null && targetsWithContext.contains(selectedTarget) ?
           new BuildTargetAndConfigurationData(selectedTarget, selectedConfiguration) : null;
  }


  @NotNull
  public List<BuildDestination> getDestinations(@Nullable final XCBuildConfiguration config) {
    // Keeps the order of getPossibleDestinations and drops destinations the run configuration type
    // cannot run. The returned list is read-only.
    if (config == null) {
      return Collections.emptyList();
    }

    final List<BuildDestination> possibleDestinations = getPossibleDestinations(config);

    final List<BuildDestination> result = new ArrayList<>(possibleDestinations.size());
    for (BuildDestination each : possibleDestinations) {
      if (myType.isCompatibleWith(each)) {
        result.add(each);
      }
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Collects every installed SDK whose platform is among the configuration's supported platforms
   * and whose base SDK equals the given one. When the settings with that base SDK support Mac
   * Catalyst, it also adds the Catalyst variant of the preferred macOS SDK, if it exists.
   */
  public static List<AppleSdk> getAvailableSdksForSupportedPlatforms(@NotNull XCBuildConfiguration config,
                                                                     @NotNull AppleSdk baseSdk) {
    List<ApplePlatform> supportedPlatforms = getSupportedPlatforms(config, baseSdk);
    AppleSdkManager manager = AppleSdkManager.getInstance();
    List<AppleSdk> result = new ArrayList<>();
    for (AppleSdk sdk : manager.getSdks()) {
      if (supportedPlatforms.contains(sdk.getPlatform()) && sdk.getBaseSdk().equals(baseSdk)) {
        result.add(sdk);
      }
    }

    boolean supportsMacCatalyst = XCBuildSettings.withOverriddenSdk(config, baseSdk).isMacCatalystSupported();
    if (supportsMacCatalyst) {
      AppleSdk macSdk = getPreferredSdkForPlatformType(ApplePlatform.Type.MACOS, baseSdk);
      AppleSdk catalystSdk = macSdk != null ? macSdk.getCatalystVariant() : null;
      if (catalystSdk != null) {
        result.add(catalystSdk);
      }
    }

    return result;
  }

  @NotNull
  public static List<ApplePlatform> getSupportedPlatforms(@NotNull final XCBuildConfiguration config,
                                                          @NotNull final AppleSdk baseSdk) {
    AppleSdkManager sdkManager = AppleSdkManager.getInstance();
    // SUPPORTED_PLATFORMS names are mapped to known platforms, and unknown names are silently
    // dropped. When the setting is empty, every platform sharing the base SDK platform's family
    // identifier is used instead.
    final List<String> platforms = XCBuildSettings.getRawBuildSettings(config)
      .getBuildSetting("SUPPORTED_PLATFORMS").getStringList();
    final List<ApplePlatform> result;
    if (!platforms.isEmpty()) {
      result = ContainerUtil.mapNotNull(platforms, sdkManager::findPlatformByName);
    } else {
      String baseIdentifier = baseSdk.getPlatform().getFamilyIdentifier();
      result = ContainerUtil.filter(sdkManager.getPlatforms(), (platform)-> platform.getFamilyIdentifier().equals(baseIdentifier));
    }

    return  result;
  }

  @NotNull
  private static List<ApplePlatform.Type> getSupportedPlatformIdentifiers(@NotNull final XCBuildConfiguration config,
                                                                          @NotNull final AppleSdk baseSdk) {
    // Reduces the supported platforms to their types, which the add*Destinations methods test with
    // contains.
    return ContainerUtil.map(getSupportedPlatforms(config, baseSdk), ApplePlatform::getType);
  }

  @NotNull
  private List<BuildDestination> getPossibleDestinations(@NotNull final XCBuildConfiguration config) {
    // Without a resolvable base SDK no platform SDKs can be chosen, so there are no destinations
    // at all.
    final AppleSdk baseSdk = XCBuildSettings.getRawBuildSettings(config).getBaseSdk();
    if (baseSdk == null) {
      return Collections.emptyList();
    }

    final List<BuildDestination> result = new ArrayList<>();

    final List<ApplePlatform.Type> supportedPlatforms = getSupportedPlatformIdentifiers(config, baseSdk);

    // Order matters: getDefaultDestination takes the first acceptable entry, so Mac destinations
    // come before iOS, and iOS before tvOS.
    addMacDestinations(result, config, baseSdk, supportedPlatforms);
    addIOSDestinations(result, config, baseSdk, supportedPlatforms);
    addTvDestinations(result, config, baseSdk, supportedPlatforms);

    return Collections.unmodifiableList(result);
  }

  private void addMacDestinations(@NotNull final List<BuildDestination> result,
                                  @NotNull final XCBuildConfiguration config,
                                  @NotNull final AppleSdk baseSdk,
                                  @NotNull final List<ApplePlatform.Type> supportedPlatforms) {
    // Without a preferred macOS SDK neither the Catalyst nor the plain macOS destination is added.
    final AppleSdk macSdk = getPreferredSdkForPlatformType(ApplePlatform.Type.MACOS, baseSdk);
    if (macSdk == null) return;

    final XCBuildSettings settings = XCBuildSettings.withOverriddenSdk(config, baseSdk);
    boolean shouldAddCatalystDestination = settings.isMacCatalystSupported();
    // Catalyst support is decided from settings with the base SDK forced in, then narrowed for
    // test targets below.
    if (shouldAddCatalystDestination) {
      final PBXTarget target = config.getTarget();
      if (target != null) {
        if (target.isXCUITestTests()) {
          // UI tests get only the plain macOS destination
          shouldAddCatalystDestination = false;
        }
        else if (target.isXCTestTests()) {
          // Check if host application supports Mac Catalyst
          String testHostProductPath = settings.getBuildSetting("TEST_HOST").getAbsolutePath();
          // When TEST_HOST has no absolute path, the Catalyst decision from the test target's own
          // settings stays as it was.
          if (testHostProductPath != null) {
            shouldAddCatalystDestination = isTestHostAppSupportsMacCatalyst(testHostProductPath);
          }
        }
      }
    }

    // The Catalyst destination is added before the plain macOS one and does not require MACOS
    // among the supported platforms.
    if (shouldAddCatalystDestination) {
      addMacDestinationForSdk(result, config, macSdk.getCatalystVariant());
    }

    if (supportedPlatforms.contains(ApplePlatform.Type.MACOS)) {
      addMacDestinationForSdk(result, config, macSdk);
    }
  }

  private boolean isTestHostAppSupportsMacCatalyst(@NotNull String testHostProductPath) {
    // Scans every configuration of every executable target, rebuilding its product path as build
    // dir, product file name and product name. For example /b, A.app and A give /b/A.app/A.
    // Returns true on the first exact path match whose settings support Mac Catalyst.
    for (AppCodeBuildTarget<?> possibleHostTarget : getRunTargets()) {
      for (AppCodeBuildConfiguration hostTargetConfig : possibleHostTarget.getBuildConfigurations()) {
        final XCBuildSettings buildSettings = XCBuildSettings.getRawBuildSettings(hostTargetConfig.getBuildConfiguration());
        // Configurations without a resolvable base SDK cannot be the host and are skipped.
        if (buildSettings.getBaseSdk() == null) {
          continue;
        }
        final String configurationBuildDir = StringUtil.notNullize(buildSettings.getBuildSetting("CONFIGURATION_BUILD_DIR").getAbsolutePath());
        final String productFileName = StringUtil.notNullize(buildSettings.getProductFileName());
        final String productName = StringUtil.notNullize(buildSettings.getProductName());
        final String productPath = FileUtil.join(configurationBuildDir, productFileName, productName);
        if (testHostProductPath.equals(productPath) && buildSettings.isMacCatalystSupported()) {
          return true;
        }
      }
    }
    return false;
  }

  private static void addMacDestinationForSdk(@NotNull final List<BuildDestination> result,
                                              @NotNull final XCBuildConfiguration config,
                                              @Nullable AppleSdk macSdk) {
    if (macSdk == null) return;
    // Adds one destination per build architecture equal to the host architecture. Build settings
    // are re-read with the given SDK, so a Catalyst SDK can produce different architectures than
    // plain macOS. If no build architecture equals the host one, nothing is added here, unlike
    // addSimulators.
    final XCBuildSettings settings = XCBuildSettings.withOverriddenSdk(config, macSdk);
    final List<ArchitectureValue> buildArchs = buildArchs(settings);
    final List<ArchitectureValue> runArchs = (hostRunArchs(buildArchs));
    for (ArchitectureValue runArch : runArchs) {
      result.add(new MacOSBuildDestination(macSdk, buildArchs, runArch));
    }
  }

  @NotNull
  private static SortedSet<Integer> getSupportedFamilies(@NotNull final XCBuildSettings settings, int defaultFamily) {
    final SortedSet<Integer> supportedFamilies = splitToIntSet(settings.getBuildSetting("SUPPORTED_DEVICE_FAMILIES").getString(), defaultFamily);
    final SortedSet<Integer> targetedFamilies = splitToIntSet(settings.getBuildSetting("TARGETED_DEVICE_FAMILY").getString(), defaultFamily);

    return ImmutableSortedSet.copyOfSorted(Sets.filter(targetedFamilies, supportedFamilies::contains));
  }

  @NotNull
  private static SortedSet<Integer> splitToIntSet(@Nullable final String familyString, int defaultFamily) {
    // Splits on commas, trims each part and parses it, turning unparsable parts into the default
    // family. Duplicates collapse, so "1, x,2" with default 1 gives {1,2}.
    if (familyString == null) return ImmutableSortedSet.of(defaultFamily);

    final ImmutableSortedSet.Builder<Integer> builder = ImmutableSortedSet.naturalOrder();
    for (String each : StringUtil.split(familyString, ",")) {
      builder.add(StringUtil.parseInt(each.trim(), defaultFamily));
    }
    return builder.build();
  }

  private static void addIOSDestinations(@NotNull final List<BuildDestination> result,
                                         @NotNull final XCBuildConfiguration config,
                                         @NotNull final AppleSdk baseSdk,
                                         @NotNull final List<ApplePlatform.Type> supportedPlatforms) {
    // Device destinations are added before simulator ones. Both read the minimum version from
    // IPHONEOS_DEPLOYMENT_TARGET, and simulators default to family 1 when no family is set.
    if (supportedPlatforms.contains(ApplePlatform.Type.IOS)) {
      addDevices(result, config,
                 getPreferredSdkForPlatformType(ApplePlatform.Type.IOS, baseSdk),
                 "IPHONEOS_DEPLOYMENT_TARGET",
                 IOSBuildDestination.FACTORY,
                 IOS_DEVICE_TYPE_SELECTOR);
    }

    if (supportedPlatforms.contains(ApplePlatform.Type.IOS_SIMULATOR)) {
      addSimulators(result, config,
                    getPreferredSdkForPlatformType(ApplePlatform.Type.IOS_SIMULATOR, baseSdk),
                    "IPHONEOS_DEPLOYMENT_TARGET",
                    IOSBuildDestination.FACTORY, 1);
    }
  }

  private static void addTvDestinations(@NotNull final List<BuildDestination> result,
                                        @NotNull final XCBuildConfiguration config,
                                        @NotNull final AppleSdk baseSdk,
                                        @NotNull final List<ApplePlatform.Type> supportedPlatforms) {
    // Same pattern as iOS, using TVOS_DEPLOYMENT_TARGET and a default family of 3 for simulators.
    if (supportedPlatforms.contains(ApplePlatform.Type.TVOS)) {
      addDevices(result, config,
                 getPreferredSdkForPlatformType(ApplePlatform.Type.TVOS, baseSdk),
                 "TVOS_DEPLOYMENT_TARGET",
                 TVOSBuildDestination.FACTORY,
                 TV_DEVICE_TYPE_SELECTOR);
    }

    if (supportedPlatforms.contains(ApplePlatform.Type.TVOS_SIMULATOR)) {
      addSimulators(result, config,
                    getPreferredSdkForPlatformType(ApplePlatform.Type.TVOS_SIMULATOR, baseSdk),
                    "TVOS_DEPLOYMENT_TARGET",
                    TVOSBuildDestination.FACTORY,
                    3);
    }
  }

  private static void addDevices(@NotNull final List<BuildDestination> result,
                                 @NotNull final XCBuildConfiguration config,
                                 @Nullable final AppleSdk deviceSdk,
                                 @NotNull final @NonNls String targetVersionSettingName,
                                 @NotNull final SimulatedBuildDestination.Factory factory,
                                 @NotNull final Function<XCBuildSettings, AMDevice.Type> deviceTypeSelector) {
    // A null SDK adds nothing, not even the fallback device. Otherwise the device type comes from
    // the selector applied to settings re-read with the device SDK.
    if (deviceSdk == null) return;
    final XCBuildSettings settings = XCBuildSettings.withOverriddenSdk(config, deviceSdk);
    final AMDevice.Type deviceType = deviceTypeSelector.fun(settings);
    final String targetVersion = settings.getBuildSetting(targetVersionSettingName).getString();


    final List<AMDevice> devices = AMDeviceManager.getInstance().getMatchingDevices(deviceType, targetVersion);
    final List<ArchitectureValue> buildArchs = buildArchs(settings);
    final List<String> buildArchIds = ContainerUtil.map(buildArchs, ArchitectureValue::getId);
    // The list already holds destinations from earlier platforms, so success is measured by growth
    // rather than by emptiness.
    int sizeBefore = result.size();
    for (AMDevice device : devices) {
      // The device manager picks a run architecture from the build architecture ids; devices with
      // no suitable architecture are skipped.
      final ArchitectureValue runArch = ArchitectureValue.create(AMDeviceManager.getInstance().selectSuitableArchitecture(device, buildArchIds));
      if (runArch == null) continue;
      result.add(factory.createBuildDestination(deviceSdk, buildArchs, runArch, factory.createDevice(device)));
    }

    // So every call with a non-null SDK yields at least one destination. The fallback architecture
    // falls back again to the first build architecture, which exists because buildArchs never
    // returns an empty list.
    if (result.size() == sizeBefore) {
      // no suitable devices - lets suggest fallback device
      ArchitectureValue runArch = ArchitectureValue.create(AMDeviceManager.selectSuitableFallbackArchitecture(buildArchIds));
      if (runArch == null) {
        runArch = buildArchs.get(0);
      }
      result.add(factory.createBuildDestination(deviceSdk, buildArchs, runArch, factory.createDevice(deviceType)));
    }
  }

  private static void addSimulators(@NotNull final List<BuildDestination> result,
                                    @NotNull final XCBuildConfiguration config,
                                    @Nullable final AppleSdk simulatorSdk,
                                    @NotNull final @NonNls String targetVersionSettingName,
                                    @NotNull final SimulatedBuildDestination.Factory factory,
                                    int defaultFamily) {
    // A null SDK adds nothing. Unlike macOS, an empty host-architecture match still yields
    // HOST_ARCH, so simulators are listed even for products built only for other architectures.
    if (simulatorSdk == null) return;
    final XCBuildSettings settings = XCBuildSettings.withOverriddenSdk(config, simulatorSdk);
    final String targetVersion = settings.getBuildSetting(targetVersionSettingName).getString();

    final Set<Integer> supportedFamilies = getSupportedFamilies(settings, defaultFamily);
    final List<ArchitectureValue> buildArchs = buildArchs(settings);
    List<ArchitectureValue> runArchs = hostRunArchs(buildArchs);

    if (runArchs.isEmpty()) {
      runArchs = Collections.singletonList(ArchitectureValue.HOST_ARCH);
    }

    for (SimulatorConfiguration simConfig : SimulatorsRegistry.getInstance().getConfigurations()) {
      // Simulators whose version is lower than the deployment target are skipped; for example 15.0
      // against target 16.1 is dropped.
      if (StringUtil.compareVersionNumbers(simConfig.getVersion(), targetVersion) < 0) {
        continue;
      }
      // Each simulator configuration decides whether it fits the allowed families and run
      // architectures, and which architecture to run; null means it is skipped.
      final ArchitectureValue runArch = simConfig.getRunArchitectureIfCompatible(supportedFamilies, runArchs);
      if (runArch == null) {
        continue;
      }
      result.add(factory.createBuildDestination(simulatorSdk, buildArchs, runArch, factory.createSimulator(simConfig)));
    }
  }

  @Nullable
  private static AppleSdk getPreferredSdkForPlatformType(@NotNull ApplePlatform.Type type, @NotNull AppleSdk baseSdk) {
    // Looks up the platform by type and asks it for an SDK suited to the given base SDK. If that
    // fails, it retries with the first SDK of the platform's base platform. Null comes back when
    // the platform is unknown or both attempts fail. Reassigning baseSdk affects only this method.
    final ApplePlatform platform = AppleSdkManager.getInstance().findPlatformByType(type);
    AppleSdk sdk = null;
    if (platform != null) {
      sdk = platform.findSuitableSdk(baseSdk);
      if (sdk == null) {
        baseSdk = ContainerUtil.getFirstItem(platform.getBasePlatform().getSdks());
        if (baseSdk != null) {
          sdk = platform.findSuitableSdk(baseSdk);
        }
      }
    }
    return sdk;
  }

  @NotNull
  private static List<ArchitectureValue> buildArchs(@NotNull XCBuildSettings settings) {
    // Substitutes FALLBACK_BUILD_ARCHS when the settings list no product architectures.
    List<ArchitectureValue> buildArchs = settings.getProductArchitectures();
    return buildArchs.isEmpty() ? FALLBACK_BUILD_ARCHS : buildArchs;
  }

  @NotNull
  private static List<ArchitectureValue> hostRunArchs(@NotNull List<ArchitectureValue> buildArchs) {
    // Keeps only entries equal to the host architecture, so the result is empty or holds that one
    // value, repeated if listed more than once.
    return ContainerUtil.filter(buildArchs, ArchitectureValue.HOST_ARCH::equals);
  }

  @Nullable
  public BuildDestination getDefaultDestination(@Nullable final XCBuildConfiguration config) {
    // Returns the first destination that is not a device destination lacking a device, unless
    // mySuggestDefaultDevices allows those. If every entry is skipped, it returns the first
    // destination anyway. A null configuration gives an empty list and so null.
    List<BuildDestination> destination = getDestinations(config);
    BuildDestination def = ContainerUtil.getFirstItem(destination);

    for (BuildDestination each : destination) {
      if (!mySuggestDefaultDevices && each.isDevice() && each.getDevice() == null) {
        continue;
      }
      return each;
    }

    return def;
  }

  @Nullable
  public AppleSdk findAvailableSdk(@Nullable XCBuildConfiguration config) {
    if (config == null) {
      return null;
    }

    AppleSdk result = XCBuildSettings.getRawBuildSettings(config).getBaseSdk();
    if (result != null) {
      return result;
    }

    final String setting = XCBuildSettings.getRawBuildSettings(config).getBaseSdkBuildSetting().getString();
    final ApplePlatform platform = AppleSdkManager.getInstance().findPlatformBySettingValue(setting);
    if (platform != null) {
      result = ContainerUtil.getFirstItem(platform.getSdks());
      if (result != null) {
        return result;
      }
    }

    return AppleSdkManager.getInstance().getDefaultSdk();
  }

  /**
   * Fills the run configuration with app extension metadata: the infos of the extensions embedded into the
   * container app's extensions directory and the info of the main extension.
   * Both stay empty when the target or the extension build configuration is missing.
   *
   * @param runConfiguration app run configuration to fill with data
   */
  public void setupAppRunConfigurationExtensionInfo(@NotNull AppCodeAppRunConfiguration runConfiguration) {
    PBXTarget containerAppPbxTarget = runConfiguration.getTarget();
    XCBuildConfiguration mainExtensionXCBuildConfiguration = runConfiguration.getAppExtensionXCBuildConfiguration();

    List<ApplicationExtensionInfo> embeddedExtensionInfoList = Collections.emptyList();
    ApplicationExtensionInfo mainAppExtensionInfo = null;
    // Embedded extensions are looked up by the main extension's configuration name, so an embedded
    // target without a configuration of that name is left out.
    if (containerAppPbxTarget != null && mainExtensionXCBuildConfiguration != null) {
      String configurationName = mainExtensionXCBuildConfiguration.getName();
      embeddedExtensionInfoList = collectEmbeddedExtensionBundleIds(containerAppPbxTarget, configurationName);
      mainAppExtensionInfo = getApplicationExtensionInfo(mainExtensionXCBuildConfiguration);
    }

    runConfiguration.setEmbeddedAppExtensionInfoList(embeddedExtensionInfoList);
    runConfiguration.setAppExtensionInfo(mainAppExtensionInfo);
  }

  @NotNull
  public List<ApplicationExtensionInfo> collectEmbeddedExtensionBundleIds(@NotNull PBXTarget buildTarget,
                                                                          @NotNull String mainExtensionXCBuildConfigurationName) {
    // Takes every product copied into the extensions directory and finds the target that builds
    // it. It reads that target's configuration of the same name and builds extension info from it.
    // A missing target, configuration or info at any step drops that entry.
    return buildTarget.getCopyFiles(PBXCopyFilesBuildPhase.DestinationType.EXTENSIONS_DIRECTORY).stream()
      .map((pbxReference) -> {
        PBXTarget productTarget = pbxReference.findTargetForProduct(null);
        XCBuildConfiguration xcBuildConfiguration = productTarget != null ? productTarget.findBuildConfiguration(mainExtensionXCBuildConfigurationName) : null;
        return xcBuildConfiguration != null ? getApplicationExtensionInfo(xcBuildConfiguration) : null;
      })
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Nullable
  public ApplicationExtensionInfo getApplicationExtensionInfo(@NotNull XCBuildConfiguration xcBuildConfiguration) {
    // Build settings and project files are read below, so the caller must hold read access; this
    // fails fast otherwise.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String bundleId = null; // the info extracted from Info.plist of Xcode product
    String extensionType = null;
    XCBuildSettings xcBuildSettings = XCBuildSettings.getRawBuildSettings(xcBuildConfiguration);
    File infoPlist = xcBuildSettings.getInfoPlistFile();
    // A missing or non-regular Info.plist leaves plist null, and both values then stay null.
    Plist plist = infoPlist != null && infoPlist.isFile() ? PlistDriver.readAnyFormatSafe(infoPlist) : null;
    if (plist != null) {
      String packageTypeText = plist.getString("CFBundlePackageType");
      String packageType = packageTypeText != null ? xcBuildSettings.resolveText(packageTypeText) : null; // resolve variables like $(value) in CFBundlePackageType
      // Only a resolved package type equal to EXTENSION_BUNDLE_PACKAGE_TYPE marks an extension.
      // Any other bundle reaches create with null bundle id and null extension type.
      if (EXTENSION_BUNDLE_PACKAGE_TYPE.equals(packageType)) {
        // A missing NSExtension dictionary falls back to an empty one, so the extension point
        // comes out null instead of throwing.
        Dictionary nsExtensionDictionary = plist.getDictionary("NSExtension", Dictionary.EMPTY_DICTIONARY);
        extensionType = getResolvedBuildSetting("NSExtensionPointIdentifier", nsExtensionDictionary, xcBuildSettings);
        bundleId = getResolvedBuildSetting("CFBundleIdentifier", plist, xcBuildSettings);
      }
    }
    return ApplicationExtensionInfo.create(bundleId, extensionType);
  }

  @Nullable
  private static String getResolvedBuildSetting(@NotNull String settingName,
                                                @NotNull Dictionary settings,
                                                @NotNull XCBuildSettings xcBuildSettings) {
    // Reads a string entry and expands build setting references in it with the configuration's
    // settings; a missing entry gives null.
    String result = settings.getString(settingName);
    return result != null ? xcBuildSettings.resolveText(result) : null;
  }
}
