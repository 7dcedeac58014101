package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.AppCodeAppRunConfigurationType;
import com.jetbrains.cidr.execution.AppCodeBuildConfigurationHelper;
import com.jetbrains.cidr.execution.AppCodeExecutionTarget;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationType;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCUnloadedResolveContext;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceRunConfigurationListener;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.xcode.XcodeEx;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.DestinationPair;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.ArchitectureValues;
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings;

import gnu.trove.THashMap;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
  name = "XcodeMetaData",
  storages = @Storage("xcode.xml")
)
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {

  public static @Nullable @Contract("null -> null")
  XCBuildConfiguration getBuildConfigurationFor(@Nullable OCResolveConfiguration config) {
    return getBuildConfigurationFor(asXCResolveConfiguration(config));
  }

  public static @Nullable @Contract("null -> null")
  DestinationPair getDestinationPairFor(@Nullable OCResolveConfiguration config) {
    XCResolveConfiguration xcConfig = asXCResolveConfiguration(config);
    return xcConfig != null ? xcConfig.getDestinationPair() : null;
  }

  public static @Nullable @Contract("null -> null; !null -> !null")
  XCBuildConfiguration getBuildConfigurationFor(@Nullable XCResolveConfiguration config) {
    return config != null ? config.getBuildConfiguration() : null;
  }

  private final @NotNull XcodeMetaDataOCWorkspaceSynchronizer myOCWorkspaceSynchronizer;

  private final CachedValue<Map<String, XCResolveConfiguration>> myResolveConfigurationsByIdCache;

  /**
   * Keys of the inner maps are never null; a build configuration without destinations is stored
   * under DestinationPair.EMPTY.
   */
  private final @NotNull Map<XCBuildConfiguration, Map<DestinationPair, XCResolveConfiguration>> myResolveConfigStore = ContainerUtil.createWeakMap(); // destinationPair != null

  public static boolean isEffectivePlatformEnabled() { return ourEffectivePlatformEnabled; }
  public static boolean isEffectivePlatformForceAll() { return ourEffectivePlatformForceAll; }

  @ApiStatus.Internal
  public static void setEffectivePlatformEnabled(final Boolean requestedValue) {
    // A null request resets the flag to the registry value, with true as the default.
    ourEffectivePlatformEnabled = requestedValue != null ? requestedValue : Registry.is("appcode.resolve.effective.platform", true);
  }

  @ApiStatus.Internal
  public static void setEffectivePlatformForceAll(final boolean requestedValue) { ourEffectivePlatformForceAll = requestedValue; }

  private static boolean ourEffectivePlatformEnabled = Registry.is("appcode.resolve.effective.platform", true);
  private static boolean ourEffectivePlatformForceAll = false;

  private @NotNull XCResolveConfiguration createResolveConfiguration(@NotNull XCBuildConfiguration mpBuildConfig,
                                                                    @NotNull DestinationPair destinationPair) {
    final Map<DestinationPair, XCResolveConfiguration> map;

    // Both the outer weak map and the inner THashMap are unsynchronized, so the lookup and the
    // insert share one lock; this keeps concurrent callers from creating two
    // XCResolveConfiguration instances for the same build configuration and destination pair.
    synchronized (myResolveConfigStore) {
      // The store is weakly keyed on the build configuration, so its cached resolve configurations
      // go away once the build configuration is no longer referenced elsewhere.
      map = myResolveConfigStore.computeIfAbsent(mpBuildConfig, cfg -> new THashMap<>());
      return map.computeIfAbsent(destinationPair,
                                 dp -> new XCResolveConfiguration(mpBuildConfig, dp.getSdk(), dp.getArchitecture()));
    }
  }

  /**
   * Splits every (build configuration, SDK, arch) combination into resolve configurations to load
   * and contexts left unloaded, following the project's unloaded-contexts settings.
   */
  private @NotNull Pair<ImmutableTable<XCBuildConfiguration, DestinationPair, XCResolveConfiguration>, ImmutableMultimap<XCBuildConfiguration, OCUnloadedResolveContext>> collectResolveConfigurations() {
    XCUnloadedResolveContextsSettings.Holder unloadedSettings = XCUnloadedResolveContextsSettings.getInstance(myProject).getState();
    ImmutableSetMultimap.Builder<XCBuildConfiguration, OCUnloadedResolveContext> unloaded = ImmutableSetMultimap.builder();
    ImmutableTable.Builder<XCBuildConfiguration, DestinationPair, XCResolveConfiguration> configs = ImmutableTable.builder();

    // Every build configuration reaches the table: one with no SDK/arch pairs gets a single
    // DestinationPair.EMPTY entry, so lookups by build configuration never come back without a
    // resolve configuration.
    enumerateResolveContexts((buildConfig, sdkArchs) -> {
      if (sdkArchs.isEmpty()) {
        configs.put(buildConfig, DestinationPair.EMPTY, createResolveConfiguration(buildConfig, DestinationPair.EMPTY));
        return;
      }

      for (Map.Entry<AppleSdk, Collection<ArchitectureValue>> sdkArchEntry : sdkArchs.asMap().entrySet()) {
        AppleSdk sdk = sdkArchEntry.getKey();
        // The cast holds because the multimap comes from enumerateResolveContexts, which builds it
        // with an ImmutableSetMultimap builder.
        ImmutableCollection<ArchitectureValue> supportedArchs = (ImmutableCollection<ArchitectureValue>)sdkArchEntry.getValue();
        boolean sdkShouldBeLoaded = unloadedSettings.loadedSdks.shouldLoad(sdk.getPlatformType());
        // null means every supported arch is loadable; a list is computed only when the SDK is
        // loaded and the settings restrict archs. For example, supported [arm64, armv7] with only
        // arm64 allowed loads arm64 and records armv7 as unloaded.
        Collection<ArchitectureValue> loadableArchs = sdkShouldBeLoaded && unloadedSettings.restrictArchs ? unloadedSettings.loadedArchs.getArchsToLoad(
          supportedArchs.asList()) : null;

        for (ArchitectureValue arch : supportedArchs) {
          // Each (sdk, arch) pair ends up in exactly one of the two results: a loaded resolve
          // configuration or an unloaded context.
          if (sdkShouldBeLoaded && (loadableArchs == null || loadableArchs.contains(arch))) {
            DestinationPair destinationPair = new DestinationPair(sdk, arch);
            configs.put(buildConfig, destinationPair, createResolveConfiguration(buildConfig, destinationPair));
          }
          else {
            unloaded.put(buildConfig, new XCUnloadedResolveContext(buildConfig, sdk, arch));
          }
        }
      }
    });

    return Pair.create(configs.build(), unloaded.build());
  }

  private @NotNull Map<String, XCResolveConfiguration> collectResolveConfigurationsById() {
    return ContainerUtil.newMapFromValues(getXCResolveConfigurations().iterator(), XCResolveConfiguration::getUniqueId);
  }

  /**
   * Calls the consumer once per distinct build configuration with the SDK/arch pairs it can
   * resolve against. Needs read access. When the effective platform is off, each consumer call
   * gets an empty multimap.
   */
  public void enumerateResolveContexts(@NotNull BiConsumer<XCBuildConfiguration, ImmutableMultimap<AppleSdk, ArchitectureValue>> consumer) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    List<AppCodeRunConfigurationType> configurationTypes = AppCodeRunConfigurationType.getConfigurationTypes();
    Set<XCBuildConfiguration> processedConfigs = new HashSet<>();
    for (XCBuildConfiguration buildConfig : getBuildConfigurations()) {
      // getBuildConfigurations may list the same configuration more than once; Set.add returning
      // false skips the repeat.
      if (!processedConfigs.add(buildConfig)) continue;

      // A set multimap drops duplicate (sdk, arch) pairs that several destinations or the
      // force-all pass would otherwise add twice.
      ImmutableMultimap.Builder<AppleSdk, ArchitectureValue> sdkArchs = ImmutableSetMultimap.builder();

      if (isEffectivePlatformEnabled()) {
        PBXTarget target = buildConfig.getTarget();
        assert target != null;

        AppCodeRunConfigurationType configurationType =
          ContainerUtil.find(configurationTypes, type -> type.isAvailable(target)
          );
        // fall back to the application run configuration type
        if (configurationType == null) {
          configurationType = AppCodeAppRunConfigurationType.getInstance();
        }

        List<BuildDestination> destinations = configurationType.getHelper(getProject()).getDestinations(buildConfig);

        for (BuildDestination destination : destinations) {
          sdkArchs.putAll(destination.getSdk(), destination.getResolveArchitectures());
        }

        // Force-all adds every available SDK for the supported platforms on top of the real
        // destinations, but only for configurations that already have at least one destination.
        if (isEffectivePlatformForceAll() && !destinations.isEmpty()) {
          XCBuildSettings buildSettings = XCBuildSettings.getRawBuildSettings(buildConfig);
          AppleSdk baseSdk = buildSettings.getBaseSdk();
          if (baseSdk != null) {
            List<ArchitectureValue> validArchs = buildSettings.getValidArchitectureBuildSetting().getArchitectures().asList();
            AppCodeBuildConfigurationHelper
                              .getAvailableSdksForSupportedPlatforms(buildConfig, baseSdk)
                              .forEach(sdk -> {
              ApplePlatform platform = sdk.getPlatform();
              // Simulator SDKs use the simulator build archs derived from VALID_ARCHS. The filter
              // then keeps only archs whose simulator-ness matches the platform, with universal
              // always kept.
              List<ArchitectureValue> archs = platform.isSimulator() ? ArchitectureValues.getSimulatorBuildArchs(validArchs).asList() : validArchs;
              archs = ContainerUtil.filter(archs, arch -> platform.isSimulator() == arch.isSimulatorArch() || arch == ArchitectureValue.universal);
              sdkArchs.putAll(sdk, archs);
            });
          }
        }
      }

      consumer.accept(buildConfig, sdkArchs.build());
    }
  }

  /**
   * Returns the value for the key when present, otherwise the first value in iteration order,
   * which is null only for an empty map. A null key always takes the fallback.
   */
  private static <K, V> @Nullable V getOrFirstValue(@NotNull Map<?, V> row, @Nullable K key) {
    V ret = key != null ? row.get(key) : null;
    return ret != null ? ret : ContainerUtil.getFirstItem(row.values());
  }

  /**
   * Prefers the destination of the selected resolve configuration, then the active execution
   * target's SDK and run architecture. If neither matches an entry in this build configuration's
   * map, any entry is used.
   */
  private XCResolveConfiguration getResolveConfigurationImpl(@NotNull XCBuildConfiguration buildConfig) {
    OCResolveConfiguration current = OCWorkspaceRunConfigurationListener.getSelectedResolveConfiguration(getProject());
    DestinationPair currentPair = getDestinationPair(current);
    if (currentPair == null) {
      ExecutionTarget target = ExecutionTargetManager.getInstance(getProject()).getActiveTarget();
      BuildDestination destination = AppCodeExecutionTarget.getDestination(target);
      if (destination != null) {
        currentPair = new DestinationPair(destination.getSdk(), destination.getRunArchitecture());
      }
    }

    return getOrFirstValue(getResolveConfigurationsMap(buildConfig), currentPair);
  }

  private static @Nullable @Contract("null -> null") DestinationPair getDestinationPair(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    XCResolveConfiguration xcResolveConfiguration = asXCResolveConfiguration(config);
    return xcResolveConfiguration != null ? xcResolveConfiguration.getDestinationPair() : null;
  }

  public @Nullable XCResolveConfiguration getConfigurationById(@NotNull String uniqueId) {
    return myResolveConfigurationsByIdCache.getValue().get(uniqueId);
  }

  public static @Nullable OCResolveConfiguration getResolveConfiguration(@NotNull XCBuildConfiguration buildConfig,
                                                                         @NotNull BuildDestination destination) {
    return asOCResolveConfiguration(getResolveConfiguration(buildConfig, new DestinationPair(destination.getSdk(), destination.getRunArchitecture())));
  }

  /**
   * A null or unmatched destination pair falls back to an arbitrary resolve configuration of the
   * build configuration. The result is null only when that configuration has no entries.
   */
  public static @Nullable XCResolveConfiguration getResolveConfiguration(@NotNull XCBuildConfiguration config,
                                                                         @Nullable DestinationPair destinationPair) {
    return getOrFirstValue(getInstance(config.getProject()).getResolveConfigurationsMap(config), destinationPair);
  }

  /**
   * Looks up the configuration of buildConfig that matches the destination of
   * resolveConfiguration, so switching targets or configurations keeps the same SDK and
   * architecture where possible.
   */
  public static @Nullable @Contract("_, null -> null") OCResolveConfiguration findSimilarResolveConfigurationFor(@Nullable OCResolveConfiguration resolveConfiguration,
                                                                                                                 @Nullable XCBuildConfiguration buildConfig) {
    if (buildConfig == null) return null;
    return asOCResolveConfiguration(getResolveConfiguration(buildConfig, getDestinationPair(resolveConfiguration)));
  }

  public static @Nullable OCResolveConfiguration findSimilarResolveConfigurationFor(@NotNull OCResolveConfiguration resolveConfiguration,
                                                                                    @NotNull PBXTarget target) {
    // The build configuration on the target side is chosen by the target from the one behind
    // resolveConfiguration; the destination is then matched within it.
    return findSimilarResolveConfigurationFor(resolveConfiguration, target.findSimilarOfPreferredConfiguration(getBuildConfigurationFor(resolveConfiguration)));
  }

  public static @NotNull Collection<OCResolveConfiguration> getAllResolveConfigurationsFor(@NotNull XCBuildConfiguration buildConfig) {
    return getInstance(buildConfig.getProject()).getAllResolveConfigurations(buildConfig);
  }

  public @NotNull Collection<OCResolveConfiguration> getAllResolveConfigurations(@NotNull XCBuildConfiguration mpBuildConfig) {
    return ContainerUtil.map(getResolveConfigurationsMap(mpBuildConfig).values(), myOCWorkspaceSynchronizer::asOCResolveConfiguration);
  }

  private static @Nullable @Contract("null -> null") XCResolveConfiguration asXCResolveConfiguration(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    return data.myOCWorkspaceSynchronizer.asXCResolveConfiguration(config);
  }

  static @Nullable @Contract("null -> null") OCResolveConfiguration asOCResolveConfiguration(@Nullable XCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    return data.myOCWorkspaceSynchronizer.asOCResolveConfiguration(config);
  }

  public static @Nullable @Contract("null -> null") XCBuildSettings getBuildSettings(@Nullable OCResolveConfiguration config) {
    if (config == null) return null;
    final XcodeMetaData data = getInstance(config.getProject());
    final XCResolveConfiguration xcConfig = data.myOCWorkspaceSynchronizer.asXCResolveConfiguration(config);
    return xcConfig != null ? xcConfig.getBuildSettings() : null;
  }

  public static @Nullable @Contract("null -> null; !null -> !null") XCBuildSettings getBuildSettings(@Nullable XCResolveConfiguration config) {
    return config != null ? config.getBuildSettings() : null;
  }

  public static @Nullable @Contract("null -> null") PBXTarget getTargetFor(@Nullable OCResolveConfiguration config) {
    final XCBuildConfiguration buildConfig = getBuildConfigurationFor(config);
    return buildConfig != null ? buildConfig.getTarget() : null;
  }

  public static @Nullable @Contract("null -> null") PBXTarget getTargetFor(@Nullable XCResolveConfiguration config) {
    final XCBuildConfiguration buildConfig = getBuildConfigurationFor(config);
    return buildConfig != null ? buildConfig.getTarget() : null;
  }

  private final CachedValue<Set<AppleSdk>> myWorkspaceSdksCache;

  public Set<AppleSdk> getSdks() {
    return myWorkspaceSdksCache.getValue();
  }

  public boolean shouldUseDerivedBuildLocation() {
    // Compared with TRUE so that a null result (undetermined) also counts as derived.
    return Boolean.TRUE != getBuildLocationSettings().isDeterminedByTarget();
  }

  public boolean shouldUseLegacyBuildSystem() {
    XCWorkspaceFile workspaceFile = getWorkspaceFile();
    XcodeBuildSystemType buildSystemType = workspaceFile != null
                                           ? workspaceFile.getBuildSystemType()
                                           : XcodeBuildSystemType.defaultBuildSystemType();

    return XcodeBuildSystemType.Original == buildSystemType;
  }

  public @Nullable
  File getWorkspaceDerivedDataDir() {
    return getBuildLocationSettings().getWorkspaceDerivedDataDir(this);
  }

  /**
   * The common build directory comes first. The products path is used as a fallback only for
   * custom locations.
   */
  public @Nullable
  File getDerivedBuildOrProductsDir() {
    BuildLocation settings = getBuildLocationSettings();
    File result = settings.getCommonBuildDirectory(this);
    if (result == null && settings.getType() == BuildLocation.Type.CUSTOM_LOCATION) {
      result = settings.getProductsPath(this);
    }

    return result;
  }

  public @Nullable
  File getDerivedProductsBuildDir() {
    return getBuildLocationSettings().getProductsPath(this);
  }

  public @Nullable
  File getDerivedIntermediatesBuildDir() {
    return getBuildLocationSettings().getIntermediatesPath(this);
  }

  /**
   * Workspace settings win unless they are missing or defer to app preferences; in both of those
   * cases the global Xcode build location is used, so the result is never null.
   */
  public @NotNull
  BuildLocation getBuildLocationSettings() {
    BuildLocation result = null;
    XCWorkspaceFile workspace = getWorkspaceFile();
    if (workspace != null) {
      result = workspace.getBuildLocationSettings();
    }
    if (result == null || result.getType() == BuildLocation.Type.USE_APP_PREFERENCES) {
      result = XcodeEx.getBuildLocation();
    }

    return result;
  }

  @Override
  public @Nullable BuildLocationPaths getDerivedBuildLocationPaths() {
    return shouldUseDerivedBuildLocation() ? getBuildLocationSettings().new Holder(this) : null;
  }

  public @NotNull
  File getDerivedDataDir() {
    return getDerivedDataLocation().getDerivedDataPath(this);
  }

  public @NotNull
  File getDerivedDataSubFile(@NotNull String child) {
    return new File(getDerivedDataDir(), child);
  }

  /**
   * Same precedence as the build location: a missing or DEFAULT workspace setting falls back to
   * the global Xcode derived data location.
   */
  public @NotNull
  DerivedDataLocation getDerivedDataLocation() {
    DerivedDataLocation result = null;
    XCWorkspaceFile workspace = getWorkspaceFile();
    if (workspace != null) {
      result = workspace.getDerivedDataLocationSettings();
    }
    if (result == null || result.getType() == DerivedDataLocation.Type.DEFAULT) {
      result = XcodeEx.getDerivedDataLocation();
    }

    return result;
  }

  private static <E> void addToBuilderIfNotNull(@NotNull ImmutableCollection.Builder<E> builder, @Nullable E element) {
    if (element != null) {
      builder.add(element);
    }
  }

  private @NotNull
  <T extends ImmutableCollection.Builder<File>> T addProjectBuildDirs(@NotNull T builder) {
    addToBuilderIfNotNull(builder, getWorkspaceDerivedDataDir());
    addToBuilderIfNotNull(builder, getDerivedProductsBuildDir());
    addToBuilderIfNotNull(builder, getDerivedIntermediatesBuildDir());

    return builder;
  }

  public @NotNull
  Collection<File> getProjectBuildDirs() {
    // Null directories are skipped and duplicates collapse in the set, so the result has at most 3
    // entries.
    return addProjectBuildDirs(ImmutableSet.builderWithExpectedSize(3)).build();
  }

  public @NotNull
  Collection<File> getAllBuildDirs() {
    Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
    // The size hint is 3 project directories plus OBJROOT and SYMROOT for each configuration; for
    // example, 4 configurations give 11. The set removes repeats of shared directories.
    ImmutableCollection.Builder<File> allDirs = ImmutableSet.builderWithExpectedSize(3 + 2 * configurations.size());

    for (XCResolveConfiguration config : configurations) {
      XCBuildSettings settings = config.getBuildSettings();
      addToBuilderIfNotNull(allDirs, settings.getBuildSetting("OBJROOT").getAbsoluteFile());
      addToBuilderIfNotNull(allDirs, settings.getBuildSetting("SYMROOT").getAbsoluteFile());
    }

    return addProjectBuildDirs(allDirs).build();
  }
}
