/*
 * Keeps an app-wide snapshot of the simulator device types, runtimes and device configurations
 * found on disk, and replaces the whole snapshot on each refresh. Device types and runtimes come
 * from Profiles directories under the user library, each Xcode .platform bundle and each
 * CoreSimulator volume. Configurations come from the user's Devices directory and are resolved
 * against the types and runtimes read just before them. The constructor reads once on its own
 * thread, then refreshes on a pooled thread, which filters runtimes and completes
 * initRefreshFuture. Later refreshes run 300 ms after the IDE gains focus, and each one notifies
 * RefreshListener extensions.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.OCCorePathManager;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.execution.PreferredPlatformBuildForSdkBuildProvider;
import com.jetbrains.cidr.execution.XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.Xcode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

@Service(Service.Level.APP)
public final class SimulatorsRegistry implements Disposable {
  /**
   * Every entry in this directory is treated as a root holding its own
   * Library/Developer/CoreSimulator/Profiles directory.
   */
  private static final File CORE_SIMULATOR_VOLUMES_DIR = new File("/Library/Developer/CoreSimulator/Volumes");
  private static final PreferredPlatformBuildForSdkBuildProvider DEFAULT_BUILD_PREFERENCES_PROVIDER ;
  /**
   * Only read and written through the synchronized static methods below, so the class lock guards
   * it.
   */
  private static PreferredPlatformBuildForSdkBuildProvider BUILD_PREFERENCES_PROVIDER_OVERRIDE;

  /**
   * Refreshes on pooled threads swap in a whole new State, and volatile lets getters on any thread
   * see the latest one. Two getter calls may still read from different snapshots.
   */
  private @NotNull volatile State myState = new State();
  /**
   * Null when Xcode is not installed, which is why scheduleRefresh checks for null.
   */
  private final Alarm myUpdateAlarm;

  /**
   * Completed by the first refresh, or at once in the constructor when Xcode is absent.
   */
  final CompletableFuture<?> initRefreshFuture = new CompletableFuture<>();

  public static SimulatorsRegistry getInstance() {
    return ApplicationManager.getApplication().getService(SimulatorsRegistry.class);
  }

  @TestOnly
  public static @NotNull SimulatorsRegistry getInstanceAndWaitLoadedBlocking() {
    SimulatorsRegistry registry = getInstance();
    try {
      // Blocks until the first background refresh has replaced the unfiltered snapshot that the
      // constructor read.
      registry.initRefreshFuture.get();
    }
    catch (InterruptedException e) {
      XCLog.LOG.warn("Interrupted when waiting for refresh completed", e);
    }
    catch (ExecutionException e) {
      XCLog.LOG.error("Failed to wait for refresh completed", e);
    }
    return registry;
  }

  /**
   * Missing directories are skipped, and so are listFiles failures, which return null. For
   * example, two .platform bundles and one volume entry give four directories, with the user
   * library one first.
   */
  public static List<File> getDefaultProfilesDirs() {
    final List<File> platforms = new ArrayList<>();
    final File dir = getXcodePlatformsDir();
    if (dir.exists()) {
      File[] platformFiles =
        dir.listFiles((file, name) -> name.endsWith(".platform"));
      if (platformFiles != null) {
        platforms.addAll(Arrays.asList(platformFiles));
      }
    }
    File volumes = getCoreSimulatorVolumesDir();
    if (volumes.exists()) {
      File[] files = volumes.listFiles();
      if (files != null) {
        platforms.addAll(Arrays.asList(files));
      }
    }
    return ContainerUtil.prepend(
      ContainerUtil.map(platforms, file -> new File(file, "Library/Developer/CoreSimulator/Profiles")),
      OCPathManager.getLibrarySubFile("Developer/CoreSimulator/Profiles"));
  }

  public static File getDefaultConfigsDir() {
    return OCCorePathManager.getUserLibrarySubFile("Developer/CoreSimulator/Devices");
  }

  private static File getXcodePlatformsDir() {
    return Xcode.getInstance().getSubFile("Platforms");
  }

  private static File getCoreSimulatorVolumesDir() {
    return CORE_SIMULATOR_VOLUMES_DIR;
  }

  /**
   * Returns the Devices directory, the Platforms directory and the volumes directory, plus
   * DeviceTypes and Runtimes under each profiles directory. So N profiles directories give 3 + 2N
   * paths.
   */
  public static List<Path> getWatchingDirs() {
    final ArrayList<File> result = new ArrayList<>();
    result.add(getDefaultConfigsDir());
    result.add(getXcodePlatformsDir());
    result.add(getCoreSimulatorVolumesDir());
    final List<File> defaultProfilesDirs = getDefaultProfilesDirs();
    result.addAll(ContainerUtil.map(defaultProfilesDirs, profilesDir -> new File(profilesDir, "DeviceTypes")));
    result.addAll(ContainerUtil.map(defaultProfilesDirs, profilesDir -> new File(profilesDir, "Runtimes")));
    return ContainerUtil.map(result, File::toPath);
  }

  public SimulatorsRegistry() {
    // Without Xcode the service stays idle: the State stays empty, no alarm is made and no
    // activation listener is subscribed.
    if (!Xcode.getInstance().isInstalled()) {
      myUpdateAlarm = null;
      initRefreshFuture.complete(null);
      return;
    }

    myUpdateAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);

    // The first read happens on the constructing thread and does not filter runtimes, so lookups
    // work at once. The refresh below then replaces this snapshot with a filtered one.
    myState = readState(getDefaultProfilesDirs(), getDefaultConfigsDir(), false);
    refreshOnBackgroundThread();

    // Connecting with this as the disposable ends the subscription when the service is disposed.
    ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(ApplicationActivationListener.TOPIC,
                                                                                new ApplicationActivationListener() {

                                                                                  @Override
                                                                                  public void applicationActivated(@NotNull IdeFrame ideFrame) {
                                                                                    scheduleRefresh();
                                                                                  }

                                                                                  @Override
                                                                                  public void applicationDeactivated(@NotNull IdeFrame ideFrame) {
                                                                                    // Drops a pending refresh if focus leaves before the
                                                                                    // 300 ms delay has passed.
                                                                                    myUpdateAlarm.cancelAllRequests();
                                                                                  }
                                                                                });
  }

  private void scheduleRefresh() {
    // If a request is already pending, repeated activations fold into that one refresh instead of
    // restarting the delay.
    if (myUpdateAlarm == null || !myUpdateAlarm.isEmpty()) {
      return;
    }

    myUpdateAlarm.cancelAllRequests();
    // The alarm was built for POOLED_THREAD, so refresh's background-thread assertion holds here.
    myUpdateAlarm.addRequest(() -> refresh(), 300);
  }

  public @NotNull List<SimulatorDeviceType> getDeviceTypes() {
    return myState.deviceTypes;
  }

  /**
   * Forwards to the current State, which returns the first device type with an equal ID. A null id
   * matches nothing because equals(null) is false.
   */
  public @Nullable SimulatorDeviceType findDeviceTypes(@Nullable String id) {
    return myState.findDeviceType(id);
  }

  public @NotNull List<SimulatorRuntime> getRuntimes() {
    return myState.runtimes;
  }


  public @Nullable SimulatorRuntime findRuntime(@Nullable String id) {
    return myState.findRuntime(id);
  }

  public @NotNull @Unmodifiable List<? extends SimulatorConfiguration> getConfigurations() {
    return myState.configurations;
  }

  /**
   * The returned future resolves to this registry after the default directories have been re-read.
   */
  public Future<SimulatorsRegistry> refreshOnBackgroundThread() {
    return ApplicationManager.getApplication().executeOnPooledThread(() -> {
      refresh();
      return this;
    });
  }

  @TestOnly
  public Future<SimulatorsRegistry> refreshOnBackgroundThread(final @NotNull List<File> profilesDirs, final @NotNull File configurationsDir) {
    return ApplicationManager.getApplication().executeOnPooledThread(() -> {
      refresh(profilesDirs, configurationsDir);
      return this;
    });
  }

  @RequiresBackgroundThread
  private void refresh() {
    ThreadingAssertions.assertBackgroundThread();

    refresh(getDefaultProfilesDirs(), getDefaultConfigsDir());
  }

  @RequiresBackgroundThread
  private void refresh(final @NotNull List<File> profilesDirs, final @NotNull File configurationsDir) {
    ThreadingAssertions.assertBackgroundThread();

    // Runtimes are filtered here, unlike the constructor's first read, so only runtimes the build
    // preferences provider accepts remain.
    myState = readState(profilesDirs, configurationsDir, true);

    // Only the first refresh completes the future, and later refreshes leave it as it is.
    if (!initRefreshFuture.isDone()) {
      initRefreshFuture.complete(null);
    }

    // Listeners are called in a separate pooled task, so refresh does not wait for them.
    // forEachExtensionSafe keeps one failing listener from stopping the rest.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      RefreshListener.EP_NAME.forEachExtensionSafe(RefreshListener::refreshFinished);
    });
  }

  /**
   * Synchronized on the class, so the constructor's read, alarm refreshes and explicit refreshes
   * scan the disk one at a time. Whichever caller assigns myState last sets the snapshot.
   */
  private static synchronized @NotNull State readState(final @NotNull List<File> profilesDirs,
                                                      final @NotNull File configurationsDir,
                                                      boolean filterAvailableRuntimes) {
    State newState = new State();

    newState.deviceTypes = doRead(profilesDirs, "DeviceTypes", ".simdevicetype", "device types", new Reader<SimulatorDeviceType>() {
      @Override
      public SimulatorDeviceType read(final @NotNull File file) throws InvalidSpecException, IOException {
        return SimulatorDeviceType.read(file);
      }
    });
    List<SimulatorRuntime> runtimes = doRead(profilesDirs, "Runtimes", ".simruntime", "runtimes", new Reader<SimulatorRuntime>() {
      @Override
      public SimulatorRuntime read(final @NotNull File file) throws InvalidSpecException, IOException {
        return SimulatorRuntime.read(file);
      }
    });
    newState.runtimes = filterAvailableRuntimes ? getBuildPreferencesProvider().get().filterRuntimesWithAvailablePlatforms(runtimes) : runtimes;

    // Runs last because the configuration reader is given newState, which already holds the device
    // types and runtimes.
    readConfigurations(configurationsDir, newState);

    return newState;
  }

  /**
   * If the directory cannot be listed, a warning is logged and configurations stays an empty list.
   * Non-directories and reads that return null are skipped. A failing entry is logged as a warning
   * and does not stop the scan.
   */
  private static void readConfigurations(final @NotNull File configurationsDir, @NotNull State state) {
    final File[] devicesSubDirs = configurationsDir.listFiles();
    if (devicesSubDirs == null) {
      XCLog.LOG.warn("Simulator configurations not found at " + configurationsDir);
      return;
    }
    final List<Xcode6SimulatorConfiguration> configurations = new ArrayList<>();
    for (File eachDir : devicesSubDirs) {
      if (eachDir.isDirectory()) {
        try {
          ContainerUtil.addIfNotNull(configurations, Xcode6SimulatorConfiguration.read(eachDir, state));
        }
        catch (InvalidSpecException | IOException e) {
          XCLog.LOG.warn(e);
        }
      }
    }

    // The sorted order from Xcode6SimulatorConfiguration.COMPARATOR is the order that
    // getConfigurations returns.
    state.configurations = ContainerUtil.sorted(configurations, Xcode6SimulatorConfiguration.COMPARATOR);
  }

  /**
   * Collects entries of dirName from every profiles directory, keeps only directories whose name
   * ends with the extension in any letter case, and reads each one with reader. For example,
   * "iOS.SIMRUNTIME" is kept, while a plain file named "x.simruntime" is skipped.
   */
  private static <T> List<T> doRead(final @NotNull List<File> profilesDirs, final @NotNull @NonNls String dirName,
                                    final @NotNull @NonNls String extension, final @NotNull @NonNls String displayName,
                                    final @NotNull Reader<T> reader) {
    // Despite its name, this list holds candidate entries for device types as well as for
    // runtimes.
    List<File> runtimes = new ArrayList<>();
    for (File profileDir : profilesDirs) {
      File[] listFiles = new File(profileDir, dirName).listFiles();
      if (listFiles != null) {
        ContainerUtil.addAll(runtimes, listFiles);
      }
    }
    // Returns early with no warning when none of the directories yielded any entries.
    if (runtimes.isEmpty()) {
      return Collections.emptyList();
    }

    List<T> result = new ArrayList<>(runtimes.size());

    for (File each : runtimes) {
      if (each.isDirectory() && StringUtil.endsWithIgnoreCase(each.getName(), extension)) {
        try {
          result.add(reader.read(each));
        }
        catch (InvalidSpecException | IOException e) {
          // A spec that fails to read is logged as an error and left out, and the rest are still
          // read.
          XCLog.LOG.error(e);
        }
      }
    }

    // Warns only when entries existed but none of them passed the filter and read successfully.
    if (result.isEmpty()) {
      XCLog.LOG.warn("No compatible simulators " + displayName + " found at " + profilesDirs);
    }

    return Collections.unmodifiableList(result);
  }

  @Override
  public void dispose() {
  }

  @TestOnly
  public static synchronized void setBuildPreferencesProviderInTests(@Nullable PreferredPlatformBuildForSdkBuildProvider provider) {
    BUILD_PREFERENCES_PROVIDER_OVERRIDE = provider;
  }

  /**
   * A provider set by a test takes priority over the default until it is reset to null.
   */
  private static synchronized @NotNull PreferredPlatformBuildForSdkBuildProvider getBuildPreferencesProvider() {
    return BUILD_PREFERENCES_PROVIDER_OVERRIDE != null ? BUILD_PREFERENCES_PROVIDER_OVERRIDE : DEFAULT_BUILD_PREFERENCES_PROVIDER;
  }

  /**
   * One snapshot of the registry. Each list starts empty, so lookups on a fresh State return null
   * and getters return empty lists.
   */
  static class State {
    private List<SimulatorDeviceType> deviceTypes = Collections.emptyList();
    private List<SimulatorRuntime> runtimes = Collections.emptyList();
    private @Unmodifiable List<? extends SimulatorConfiguration> configurations = Collections.emptyList();

    /**
     * A linear scan that returns the first match, so with duplicate IDs the entry from the earlier
     * profiles directory wins.
     */
    protected @Nullable SimulatorDeviceType findDeviceType(@Nullable String id) {
      for (SimulatorDeviceType each : deviceTypes) {
        if (each.getID().equals(id)) {
          return each;
        }
      }
      return null;
    }

    protected @Nullable SimulatorRuntime findRuntime(@Nullable String id) {
      for (SimulatorRuntime each : runtimes) {
        if (each.getID().equals(id)) {
          return each;
        }
      }
      return null;
    }
  }

  private interface Reader<T> {
    T read(@NotNull File file) throws InvalidSpecException, IOException;
  }

  /**
   * Implementations are found through the extension point and notified after each refresh has
   * published its new State.
   */
  interface RefreshListener {
    ExtensionPointName<RefreshListener> EP_NAME = ExtensionPointName.create("cidr.cocoa.simulatorsRegistryRefreshListener");

    void refreshFinished();
  }

  static {
    // The default provider is fixed when the class is initialised, and only
    // setBuildPreferencesProviderInTests changes the override.
    DEFAULT_BUILD_PREFERENCES_PROVIDER = XcodeSimulatorsOnlineIndexPreferredPlatformBuildForSdkBuild.Provider;
    BUILD_PREFERENCES_PROVIDER_OVERRIDE = null;
  }
}
