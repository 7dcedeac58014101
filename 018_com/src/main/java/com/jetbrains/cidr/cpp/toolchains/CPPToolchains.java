/*
 * Keeps the application-wide list of C/C++ toolchains, fills it lazily on first read and saves it
 * to and restores it from XML. The first read takes the list from InitialToolchains, from a test
 * toolchain in unit-test mode, or from scanning Windows installations. Changes to the list or to
 * an owned Toolchain must run under write access between beginUpdate and endUpdate. Changed
 * toolchains and renames are collected in that window and published on CPPToolchainsListener.TOPIC
 * when endUpdate runs. createCPPEnvironment checks a chosen toolchain and reports problems with a
 * fix that opens the settings dialog. Static helpers find clang-cl.exe paths and cache them as
 * autodetected compilers for MSVC toolchains.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.WindowsRegistryUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import com.jetbrains.cidr.system.HostData;
import com.jetbrains.cidr.system.RemoteDeploymentHelper;
import com.jetbrains.cidr.toolchains.EnvironmentProblems;
import com.jetbrains.cidr.toolchains.OSType;
import com.jetbrains.cidr.toolchains.SettingsHandler;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function3;

import org.jdom.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static com.jetbrains.cidr.cpp.ToolchainsBundle.message;

/**
 * Saved per operating system: the deprecated cpp.toolchains.xml storage stays listed, while
 * toolchains.xml is the current file for the same state.
 */
@State(
  name = "CPPToolchains",
  storages = {
    @Storage(value = "cpp.toolchains.xml", roamingType = RoamingType.PER_OS, deprecated = true),
    @Storage(value = "toolchains.xml", roamingType = RoamingType.PER_OS)
  },
  presentableName = CPPToolchains.PresentableNameGetter.class
)
public final class CPPToolchains implements PersistentStateComponent<Element> {
  // One-shot handoff. The first detectOnFirstAccess takes this list, sets the field to null and
  // adopts these toolchains instead of detecting any. getState forces that step while the field is
  // still non-null, so the handed-off toolchains get saved.
  public static volatile List<Toolchain> InitialToolchains;

  // Application-level service, so every project shares one list of toolchains.
  public static @NotNull CPPToolchains getInstance() {
    return ApplicationManager.getApplication().getService(CPPToolchains.class);
  }

  /**
   * Detection version stored once toolchain detection has run.
   */
  final static int CURRENT_TOOLCHAIN_DETECTION_VERSION = 5;

  // OS given to every Toolchain that detection, the test setup and loadState create, and therefore
  // the OS that decides which tool set kinds they accept.
  private final @NotNull OSType myCurrentOSType;

  // Double-checked flag for lazy detection. Once true, detectOnFirstAccess does nothing; loadState
  // also sets it when state with a toolchains element is loaded.
  private volatile boolean myToolchainsDetected;
  // Detection version from the previous run. doDetectToolSets only scans kinds whose threshold is
  // above it, and getState writes it as detectedVersion.
  private volatile int myToolchainsDetectedVersion;
  // Backing list, read only through getToolchainsInternal so that detection runs first. Its
  // monitor also keeps detection and loadState from running at the same time.
  private final @NotNull List<Toolchain> myToolchains_DoNotAccess;

  // Builds the registry for the current OS, then subscribes for as long as the application runs so
  // that SSH config edits reach the host data of remote toolchains.
  public CPPToolchains() {
    this(OSType.getCurrent());
    MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
    connection.subscribe(SshConfigManager.SSH_CONFIGS, new SshConfigManager.Listener() {
      @Override
      public void sshConfigsChanged() {
        // Deferred to the EDT inside a write action, because beginUpdate and the Toolchain setters
        // assert write access.
        ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
          // Batching means one set of events is fired at endUpdate, however many toolchains
          // change.
          beginUpdate();
          SshConfigManager configManager = SshConfigManager.getInstance(null);
          for (Toolchain toolchain : getToolchains()) {
            HostData hostData = toolchain.myHostData;
            // Toolchains without host data have no SSH config to refresh.
            if (hostData == null) continue;
            SshConfig oldConfig = hostData.getSshConfig();
            // Looked up by id, so a renamed config is still found. A deleted config gives null,
            // and the toolchain keeps its old host data.
            SshUiData newConfig = configManager.findCurrentDataById(oldConfig.getId());
            if (newConfig == null) continue;
            // setHostData only schedules a notification when the updated HostData differs from the
            // current one.
            toolchain.setHostData(hostData.update(newConfig.getConfig()));
          }
          endUpdate();
        }));
      }
    });
  }

  // Builds a registry for an explicit OS with an empty list and without the SSH listener
  // subscription.
  CPPToolchains(@NotNull OSType osType) {
    myToolchains_DoNotAccess = ContainerUtil.createConcurrentList();
    myCurrentOSType = osType;
  }

  public @NotNull OSType getOSType() {
    return myCurrentOSType;
  }

  // Returns the value of the system property mapped to the kind: a home directory, or a
  // distribution name for WSL. It returns null when that property is unset or empty. It throws for
  // a kind with no mapping, and also when any of the other three properties is set. Example: both
  // cpp.test.mingw.home and cpp.test.msvc.home are set, so a request for MINGW throws.
  private static @Nullable String getTestToolParameter(@NotNull CPPToolSet.Kind environment) {
    Map<CPPToolSet.Kind, String> keys = new HashMap<>();
    keys.put(CPPToolSet.Kind.MSVC, "cpp.test.msvc.home");
    keys.put(CPPToolSet.Kind.MINGW, "cpp.test.mingw.home");
    keys.put(CPPToolSet.Kind.CYGWIN, "cpp.test.cygwin.home");
    keys.put(CPPToolSet.Kind.WSL, "cpp.test.wsl.name");

    String requestedKey = keys.get(environment);
    if (requestedKey == null) {
      throw new RuntimeException("Please add testing support for " + environment);
    }

    // we should process all envs at once, to check whether user specifies several environments at once
    String param = StringUtil.nullize(System.getProperty(requestedKey));
    if (param == null) {
      return null;
    }

    for (String otherKey : keys.values()) {
      if (otherKey.equals(requestedKey)) {
        continue;
      }
      if (System.getProperty(otherKey) == null) {
        continue;
      }
      throw new RuntimeException("Only one testing environment should be specified. Got " + requestedKey + " and " + otherKey);
    }
    // Only path-based kinds are checked on disk, because the WSL value is a distribution name, not
    // a path.
    CPPLog.LOG.assertTrue(environment == CPPToolSet.Kind.WSL || new File(param).exists(), environment + " not found at: " + param);
    return param;
  }


  // When true, every createCPPEnvironment call records an emulated problem and returns null before
  // checking anything else.
  private static volatile boolean ourEmulateEnvironmentError = false;

  @TestOnly
  public static void setEmulateEnvironmentErrorInTests(boolean emulate) {
    ourEmulateEnvironmentError = emulate;
  }

  // Resolves the name, where null means the first toolchain, and passes the requested name on. A
  // named toolchain that is missing is then reported as "not found" with onMissingToolchain as its
  // fix, rather than as "not configured".
  public static @Nullable CPPEnvironment createCPPEnvironment(final @Nullable Project project,
                                                             final @Nullable File projectDir,
                                                             final @Nullable String toolchainNameOrNullForDefault,
                                                             final @NotNull EnvironmentProblems problems,
                                                             boolean checkIfFunctional,
                                                             @Nullable Runnable onMissingToolchain) {
    Toolchain toolchain = getInstance().getToolchainByNameOrDefault(toolchainNameOrNullForDefault);
    return createCPPEnvironment(project, projectDir, toolchain, toolchainNameOrNullForDefault, problems, checkIfFunctional, onMissingToolchain);
  }

  // No requested name is passed, so a null toolchain is reported as "not configured".
  @Contract("_, null, _, _ -> null")
  public static @Nullable CPPEnvironment createCPPEnvironment(final @NotNull Project project,
                                                              final @Nullable Toolchain toolchain,
                                                              final @NotNull EnvironmentProblems problems,
                                                              boolean checkIfFunctional) {
    return createCPPEnvironment(project, null, toolchain, null, problems, checkIfFunctional, null);
  }

  // Runs its checks in order: emulated error, missing toolchain, remote host and SSH config, then
  // the tool version on Windows. Each failure adds a problem with a fix to problems. An
  // environment is built only if problems holds none at the end.
  @Contract("_, _, null, _, _, _, _ -> null")
  private static @Nullable CPPEnvironment createCPPEnvironment(final @Nullable Project project,
                                                              final @Nullable File projectDir,
                                                              final @Nullable Toolchain toolchain,
                                                              final @Nullable String requestedToolchainName,
                                                              final @NotNull EnvironmentProblems problems,
                                                              boolean checkIfFunctional,
                                                              @Nullable Runnable onMissingToolchain) {
    // The functional check below calls readVersion. The assertion requires that call to run off
    // the UI thread and outside a read action, except in unit tests.
    if (checkIfFunctional) {
      Application application = ApplicationManager.getApplication();
      CPPLog.LOG.assertTrue(application.isUnitTestMode() || !application.isReadAccessAllowed(),
                            "createCPPEnvironment(checkIfFunctional=true) must not be called from UI/readAction");
    }

    if (ourEmulateEnvironmentError) {
      problems.addProblem(message("dialog.message.emulated.environment.problem"), null);
      return null;
    }

    // A null name means the default was asked for and none exists. A given name means that name
    // matched no toolchain.
    if (toolchain == null) {
      if (requestedToolchainName == null) {
        @NlsSafe String message = message("cpp.toolchains.error.toolchainNotConfigured");
        problems.addProblem(message, getGenericToolchainsFix(project, null));
      }
      else {
        @NlsSafe String message = message("cpp.toolchains.error.toolchainNotFound", requestedToolchainName);
        problems.addProblem(message, getMissingToolchainsFix(project, onMissingToolchain));
      }
      return null;
    }

    // Remote kinds need host data whose SSH config still exists under its name in
    // SshConfigManager. Otherwise the caller gets a fix that opens settings with this toolchain
    // preselected.
    if (toolchain.myToolSetKind.isRemote()) {
      HostData remoteHost = toolchain.getHostData();
      if (remoteHost == null) {
        problems.addProblem(message("remote.toolchain.credentials.not.specified", toolchain.getName()), getGenericToolchainsFix(project, toolchain));
        return null;
      }
      SshConfig sshConfig = remoteHost.getSshConfig();
      if (SshConfigManager.getInstance(null).findConfigByName(sshConfig.getName()) == null) {
        problems.addProblem(message("ssh.config.0.is.not.found", sshConfig.getPresentableFullName()), getGenericToolchainsFix(project, toolchain));
        return null;
      }
    }

    // Tool sets are probed only on Windows and only when checkIfFunctional is set; on other
    // systems no version check happens here.
    OSType currentOS = OSType.getCurrent();
    if (currentOS == OSType.WIN) {
      CPPToolSet toolSet = toolchain.getToolSet();
      if (checkIfFunctional && toolSet.readVersion() == null) {
        final String problem;
        if (toolSet instanceof CPPToolSetWithHome) {
          problem = message("dialog.message.tool.not.found.at", toolSet.getName(), ((CPPToolSetWithHome)toolSet).getHome());
        }
        else {
          // Tool sets without a home directory get only their name as the problem text.
          problem = toolSet.getName() + ": ";
        }
        problems.addProblem(problem, getGenericToolchainsFix(project, toolchain));
      }
    }

    // Also returns null for problems the caller had added to the accumulator before this call, not
    // only for those added here.
    if (problems.hasProblems()) {
      return null;
    }

    return new CPPEnvironment(toolchain, project, projectDir);
  }

  // The fix opens the toolchain settings page, for the project only while it is not disposed. It
  // preselects the index of toolchainToSelect, which is -1 when that toolchain is null or no
  // longer in the list.
  static EnvironmentProblems.@NotNull Fix getGenericToolchainsFix(@Nullable Project project, @Nullable Toolchain toolchainToSelect) {
    return new EnvironmentProblems.Fix(message("cpp.toolchains.error.fix"),
                                       () -> ShowSettingsUtil.getInstance().showSettingsDialog(project != null && !project.isDisposed()
                                                                                               ? project
                                                                                               : null, CPPToolchainsConfigurable.class,
                                                                                              configurable -> configurable
                                                                                                .setPreselectedToolchain(
                                                                                                  getInstance()
                                                                                                    .getToolchainsInternal()
                                                                                                    .indexOf(toolchainToSelect))));
  }

  // A caller-supplied action replaces the settings dialog as the fix; without one the generic fix
  // is used.
  private static EnvironmentProblems.@NotNull Fix getMissingToolchainsFix(@Nullable Project project, @Nullable Runnable action) {
    if (action == null) {
      return getGenericToolchainsFix(project, null);
    }
    return new EnvironmentProblems.Fix(message("cpp.toolchains.error.fix"), action);
  }

  @TestOnly
  int getDetectedVersion() {
    return myToolchainsDetectedVersion;
  }

  @TestOnly
  void setDetectedVersion(int version) {
    myToolchainsDetectedVersion = version;
  }

  // The first toolchain in list order is the default, so reordering the list changes the default.
  public @Nullable Toolchain getDefaultToolchain() {
    return getDefaultToolchain(getToolchainsInternal());
  }

  public static @Nullable Toolchain getDefaultToolchain(@NotNull final List<Toolchain> toolchains) {
    return ContainerUtil.getFirstItem(toolchains);
  }

  // Exact, case-sensitive match. A null name returns the first toolchain, while an unknown
  // non-null name returns null with no fallback. Example: "Foo" with no toolchain of that name
  // gives null, not the default.
  public @Nullable Toolchain getToolchainByNameOrDefault(final @Nullable String name) {
    final List<Toolchain> toolchains = getToolchainsInternal();
    for (Toolchain each : toolchains) {
      if (each.getName().equals(name)) {
        return each;
      }
    }
    return name != null ? null : getDefaultToolchain(toolchains);
  }

  // Returns an unmodifiable snapshot, so later adds and removes don't show up in it. The Toolchain
  // objects themselves are the live, owned ones.
  public @NotNull List<Toolchain> getToolchains() {
    return Collections.unmodifiableList(new ArrayList<>(getToolchainsInternal()));
  }

  // Every internal read goes through here, so detection runs once before anything else sees the
  // list.
  private @NotNull List<Toolchain> getToolchainsInternal() {
    detectOnFirstAccess();
    return myToolchains_DoNotAccess;
  }

  // A toolchain may belong to only one registry. Copies made with copy() have no owner and can be
  // added. This must run inside beginUpdate/endUpdate under write access, and the toolchain is
  // reported as changed at endUpdate.
  public void addToolchain(final @NotNull Toolchain toolchain) {
    assert (toolchain.getOwner() == null) : "Toolchain already has an owner";

    assertCanUpdate();
    doAddToolChainUnsafe(toolchain);
    scheduleCMakeEnvUpdatedNotification(toolchain);
  }

  // Sets the owner before adding, so from then on every setter call on the toolchain requires an
  // open update block.
  private void doAddToolChainUnsafe(final @NotNull Toolchain toolchain) {
    toolchain.setOwner(this);
    getToolchainsInternal().add(toolchain);
  }


  // A toolchain not in the list is ignored. A removed one loses its owner, so later edits no
  // longer need an update block. Its remote host entry is deleted, and it is still reported as
  // changed at endUpdate.
  public void removeToolchain(final @NotNull Toolchain toolchain) {
    assertCanUpdate();
    if (getToolchainsInternal().remove(toolchain)) {
      toolchain.setOwner(null);
      toolchain.clearHostCredentials();
      scheduleCMakeEnvUpdatedNotification(toolchain);
    }
  }

  // Records old-to-new name pairs for the renames event. A later pair with the same old name
  // replaces the earlier one, and insertion order is kept.
  void toolchainsRenamed(final @NotNull List<Pair<String, String>> renamed) {
    assert (myRenames != null) : "changes should be done inside beforeUpdate/endUpdate";
    renamed.forEach(it -> {
      myRenames.put(it.first, it.second);
    });
  }

  // Non-null only between beginUpdate and endUpdate. It compares by identity because
  // Toolchain.equals and hashCode depend on mutable fields, and a value-hashed set would lose
  // track of a toolchain changed after it was added.
  private volatile Set<Toolchain> myUniqueUpdates;
  // Old name to new name, in the order toolchainsRenamed received them; null outside an update
  // block.
  private volatile Map<String, String> myRenames;

  /**
   * Disables update event firing until endUpdate is called
   */
  public void beginUpdate() {
    // Update blocks can't nest: a second beginUpdate before endUpdate trips the assertion.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert(myUniqueUpdates == null) : "beginUpdate was already called";
    myUniqueUpdates = new ReferenceOpenHashSet<>();
    myRenames = new LinkedHashMap<>();
  }

  // Publishes, then clears both collections, which ends the block and allows the next beginUpdate.
  public void endUpdate() {
    assertCanUpdate();
    fireUpdateEvents(myUniqueUpdates, myRenames);
    myUniqueUpdates = null;
    myRenames = null;
  }

  private void assertCanUpdate() {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert(myUniqueUpdates != null) : "beginUpdate was not called";
  }

  // Only records the toolchain; listeners hear of it when endUpdate calls fireUpdateEvents.
  private void scheduleCMakeEnvUpdatedNotification(final @NotNull Toolchain toolchain) {
    assert(myUniqueUpdates != null) : "changes should be done inside beforeUpdate/endUpdate";
    myUniqueUpdates.add(toolchain);
  }

  // Synchronous publishers, so listeners run on the calling thread before this returns. The CMake
  // environment event comes before the renames event, and an empty collection sends nothing.
  public static void fireUpdateEvents(@NotNull Set<Toolchain> changes, @NotNull Map<String, String> renames) {
    Application application = ApplicationManager.getApplication();
    if (!changes.isEmpty()) {
      application.getMessageBus().syncPublisher(CPPToolchainsListener.TOPIC).toolchainCMakeEnvironmentChanged(changes);
    }
    if (!renames.isEmpty()) {
      application.getMessageBus().syncPublisher(CPPToolchainsListener.TOPIC).toolchainsRenamed(renames);
    }
  }

  // Production entry point: passes the real MSVC, MinGW and Cygwin scanners and skips detection in
  // unit-test mode.
  private void detectOnFirstAccess() {
    detectOnFirstAccess(true, msvcProcessor -> MSVC.processVisualStudioInstallations(
                          msvcProcessor),
                        mingwProcessor -> MinGW.processMinGWInstallations(
                          mingwProcessor),
                        cygwinProcessor -> Cygwin.processCygwinInstallations(
                          cygwinProcessor));
  }

  // Double-checked locking on the backing list. The source is chosen in priority order: handed-off
  // InitialToolchains, then a single test toolchain, then detection. The finally block marks
  // detection done even if a step throws, so it is not tried again.
  void detectOnFirstAccess(boolean skipDetectionInTests, @NotNull Consumer<CPPToolSet.InstallationProcessor> msvcInstallations, @NotNull Consumer<CPPToolSet.InstallationProcessor> mingwInstallations, @NotNull Consumer<CPPToolSet.InstallationProcessor> cygwinInstallations) {
    if (!myToolchainsDetected) {
      synchronized (myToolchains_DoNotAccess) {
        if (!myToolchainsDetected) {
          try {
            List<Toolchain> detected;
            List<Toolchain> initialToolchains = InitialToolchains;
            // Cleared before use, so the handoff is consumed exactly once, even if adoption fails.
            InitialToolchains = null;
            Application application = ApplicationManager.getApplication();
            if (initialToolchains != null) {
              initialToolchains.forEach(it -> it.setOwner(null));
              detected = initialToolchains;
            }
            else if (skipDetectionInTests && application.isUnitTestMode()) { // Test Framework
              Toolchain testToolchain = new Toolchain(myCurrentOSType);
              testToolchain.setName("Test Toolchain");
              // Set by the boolean system property cpp.test.remote.toolchain; the remote test
              // toolchain uses fixed CMake and GDB paths.
              if (isRemoteTestToolchain()) {
                testToolchain.setToolSetKind(CPPToolSet.Kind.REMOTE);
                testToolchain.setCustomCMakePath("/usr/bin/cmake");
                testToolchain.setDebugger(CPPDebugger.customGdb("/usr/bin/gdb"));
              }
              else if (SystemInfo.isWindows) {
                prepareTestToolchain(testToolchain);
              }
              else {
                testToolchain.setToolSetKind(CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET);
              }
              detected = Collections.singletonList(testToolchain);
            }
            else {
              // Only Windows kinds are scanned. On other systems an empty result is replaced by
              // one default system toolchain, while on Windows an empty result leaves the list
              // empty.
              detected = doDetectToolSets(myToolchainsDetectedVersion, myCurrentOSType, msvcInstallations, mingwInstallations, cygwinInstallations);
              if (myCurrentOSType != OSType.WIN && detected.isEmpty()) {
                Toolchain defaultToolchain = new Toolchain(myCurrentOSType);
                defaultToolchain.setName(Toolchain.getDefault());
                defaultToolchain.setToolSetKind(CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET);
                detected.add(defaultToolchain);
              }
            }
            // Added straight to the backing list, skipping addToolchain's update-block assertions,
            // so no change events are fired for detected toolchains.
            detected.forEach(it -> {
              it.setOwner(this);
              myToolchains_DoNotAccess.add(it);
            });
            CPPToolchainsDetectedCollector.DETECTED.log(detected.size());
          } finally {
            // Recording the current version means a later save stops kinds that were already
            // scanned from being scanned again.
            myToolchainsDetectedVersion = CURRENT_TOOLCHAIN_DETECTION_VERSION;
            myToolchainsDetected = true;
          }
        }
      }
    }
  }

  private static boolean isRemoteTestToolchain() {
    return Boolean.getBoolean("cpp.test.remote.toolchain");
  }

  // Picks the one local Windows kind that has a test property set. If none is set it falls back to
  // the bundled MinGW and throws when that directory is missing. WSL is set up by its own helper;
  // other kinds get a canonical home path, and MSVC may also get options.
  private static void prepareTestToolchain(@NotNull Toolchain testToolchain) {
    if (!SystemInfo.isWindows) throw new RuntimeException("Should be used for windows only");
    CPPToolSet.Kind kind = null;
    String param = null;

    // Don't take into account non-local environment.
    List<CPPToolSet.Kind> supportedToolchains = CPPToolSet.Kind.getSupportedOn(OSType.WIN);
    supportedToolchains.removeAll(List.of(CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET, CPPToolSet.Kind.REMOTE, CPPToolSet.Kind.DOCKER));
    // Because getTestToolParameter throws when more than one test property is set, the first hit
    // is also the only one.
    for (CPPToolSet.Kind each : supportedToolchains) {
      param = getTestToolParameter(each);
      if (param != null) {
        kind = each;
        break;
      }
    }

    if (kind == null) {
      // No test environment specified: fall back to the bundled MinGW.
      Path mingw = MinGW.getBundledPath().toAbsolutePath();
      if (!Files.isDirectory(mingw)) throw new RuntimeException(
        "Environment is not specified.\n" +
        "For MSVC, MinGW or Cygwin use -Dcpp.test.<msvc/mingw/cygwin>.home to set test environment on Windows.\n" +
        "For WSL use -Dcpp.test.wsl.name=name to specify WSL distribution name, also you can specify\n" +
        "    custom CMake path using -Dcpp.test.wsl.cmake=path");
      CPPLog.LOG.info("Using bundled MinGW as test toolchain from " + mingw);
      kind = CPPToolSet.Kind.MINGW;
      param = MinGW.getBundledPath().toAbsolutePath().toString();
    }

    if (kind == CPPToolSet.Kind.WSL) {
      WSL.initTestWSLToolchain(testToolchain, param);
    }
    else {
      testToolchain.setToolSetKind(kind);
      testToolchain.setToolSetPath(FileUtil.toCanonicalPath(param));
      if (kind == CPPToolSet.Kind.MSVC) {
        List<CPPToolSet.Option> toolSetOptions = getTestMSVCOptions();
        if (!toolSetOptions.isEmpty()) {
          testToolchain.setToolSetOptions(toolSetOptions);
        }
      }
    }

    // Pick the GDB that matches the chosen tool set.
    if (testToolchain.getDebuggerKind() == CPPDebugger.Kind.BUNDLED_GDB) {
      // Replaces the bundled GDB with the tool set's own GDB when the chosen tool set does not
      // support the bundled one.
      testToolchain.setBundledOrToolSetGDB();
    }
  }

  // Each of cpp.test.msvc.arch, .platform and .version adds an option only when present. If none
  // is set the list is empty and the toolchain keeps its options.
  private static @NotNull List<CPPToolSet.Option> getTestMSVCOptions() {
    List<CPPToolSet.Option> options = new ArrayList<>();
    String arch = System.getProperty("cpp.test.msvc.arch");
    if (arch != null) {
      options.add(new MSVC.Arch(arch));
    }
    String platform = System.getProperty("cpp.test.msvc.platform");
    if (platform != null) {
      options.add(new MSVC.Platform(platform));
    }
    String version = System.getProperty("cpp.test.msvc.version");
    if (version != null) {
      options.add(new MSVC.Version(version));
    }
    return options;
  }

  // The previous detection version picks the scanners. Below 3, MinGW and Cygwin run; below 5,
  // MSVC runs. Example: previousVersion 3 scans only MSVC, and 5 scans nothing. Non-Windows
  // systems get none. Kinds are visited in getSupportedOn order, with at most one toolchain per
  // kind.
  private static List<Toolchain> doDetectToolSets(int previousVersion, @NotNull OSType osType,
                                                  @NotNull Consumer<CPPToolSet.InstallationProcessor> msvcInstallations,
                                                  @NotNull Consumer<CPPToolSet.InstallationProcessor> mingwInstallations,
                                                  @NotNull Consumer<CPPToolSet.InstallationProcessor> cygwinInstallations) {
    Map<CPPToolSet.Kind, Consumer<CPPToolSet.InstallationProcessor>> activeProcessors = new HashMap<>();
    if (osType == OSType.WIN) {
      if (previousVersion < 3) {
        activeProcessors.put(CPPToolSet.Kind.MINGW, mingwInstallations);
        activeProcessors.put(CPPToolSet.Kind.CYGWIN, cygwinInstallations);
      }
      if (previousVersion < 5) {
        activeProcessors.put(CPPToolSet.Kind.MSVC, msvcInstallations);
      }
    }

    List<Toolchain> result = new ArrayList<>();
    final List<CPPToolSet.Kind> supportedOn = CPPToolSet.Kind.getSupportedOn(osType);
    for (CPPToolSet.Kind kind : supportedOn) {
      final Consumer<CPPToolSet.InstallationProcessor> processor = activeProcessors.get(kind);
      if (processor == null) continue;
      CPPLog.LOG.info("Looking for " + kind + "...");
      // A one-element array lets the lambda below update the result.
      final File[] found = new File[1];
      // Keeps the first directory seen, but a fully supported one replaces it. Example: A
      // (partial), B (partial), C (full) gives A, then A, then C. The callback returns false once
      // a fully supported installation is seen.
      processor.accept((dir, fullySupported) -> {
        if (found[0] == null || fullySupported) {
          found[0] = dir;
        }
        return !fullySupported;
      });
      if (found[0] != null) {
        CPPLog.LOG.info(kind + " found at " + found[0]);
        // Named after the kind's display name, with a debugger chosen by the tool set's support
        // for bundled GDB.
        Toolchain toolChain = new Toolchain(osType);
        toolChain.setName(Toolchain.generateToolchainName(kind));
        toolChain.setToolSetKind(kind);
        toolChain.setToolSetPath(found[0].getPath());
        toolChain.setBundledOrToolSetGDB();
        result.add(toolChain);
      }
    }
    return result;
  }

  @Override
  public @NotNull Element getState() {
    // Writes format version 8. If detection has not run, an empty state element is returned and no
    // toolchains are written.
    final Element state = new Element("state");

    //Saving initial toolchains if not used yet
    if (InitialToolchains != null) {
      // Forces adoption of the handed-off toolchains so they are part of this save.
      getToolchainsInternal(); // trigger detection
    }

    if (myToolchainsDetected) {
      state.setAttribute("version", "8");

      final Element toolchainsElement = new Element("toolchains");
      toolchainsElement.setAttribute("detectedVersion", Integer.toString(myToolchainsDetectedVersion));
      state.addContent(toolchainsElement);

      // Helper that skips null values, so unset paths leave no attribute and come back as null on
      // load.
      final Function3<Element, String, String, Void> setAttributeIfNotNull = (element, attributeName, attributeValue) -> {
        if (attributeValue != null) {
          element.setAttribute(attributeName, attributeValue);
        }

        return null;
      };

      for (Toolchain toolchain : getToolchainsInternal()) {
        final Element element3 = new Element("toolchain");
        toolchainsElement.addContent(element3);
        element3.setAttribute("name", toolchain.getName());

        final CPPToolSet.Kind kind = toolchain.getToolSetKind();
        // Stored as the enum constant name. loadToolSetKind falls back to the OS default for a
        // name that valueOf does not know.
        element3.setAttribute("toolSetKind", kind.name());

        setAttributeIfNotNull.invoke(element3, "toolSetPath", toolchain.getToolSetPath());
        for (CPPToolSet.Option option : toolchain.getToolSetOptions()) {
          final Element optionEl = new Element("toolSetOption");
          element3.addContent(optionEl);
          option.write(optionEl);
        }
        setAttributeIfNotNull.invoke(element3, "customCMakePath", toolchain.getCustomCMakePath());
        // The build tool path is stored under customMakePath, the same attribute loadState reads.
        setAttributeIfNotNull.invoke(element3, "customMakePath", toolchain.getCustomBuildToolPath());
        setAttributeIfNotNull.invoke(element3, "customCCompilerPath", toolchain.getCustomCCompilerPath());
        setAttributeIfNotNull.invoke(element3, "customCXXCompilerPath", toolchain.getCustomCXXCompilerPath());
        saveHostCredentials(element3, toolchain.myHostData);
        saveDockerSettings(element3, toolchain.myDockerSettingsHandler);

        // Taken from getDebuggerKind, which for MSVC is derived from the tool set rather than from
        // the stored debugger.
        element3.setAttribute("debuggerKind", toolchain.getDebuggerKind().name());
        setAttributeIfNotNull.invoke(element3, "customGDBPath", toolchain.getCustomGDBExecutablePath());

        setAttributeIfNotNull.invoke(element3, "environment", toolchain.getEnvironment());
      }
    }
    return state;
  }

  @Override
  public void loadState(final @NotNull Element state) {
    final List<Toolchain> toolchains = new ArrayList<>();

    // A missing or non-numeric version counts as 8, which skips the remote deployment migration.
    final int version = StringUtil.parseInt(state.getAttributeValue("version"), 8);
    final Element toolchainsElement = state.getChild("toolchains");
    if (toolchainsElement != null) {
      //noinspection unchecked
      for (Element eachElement : (List<Element>)toolchainsElement.getChildren("toolchain")) {
        final Toolchain toolchain = new Toolchain(myCurrentOSType);

        final String name = eachElement.getAttributeValue("name");
        toolchain.setName(name);

        final CPPToolSet.Kind toolSetKind = loadToolSetKind(eachElement);
        // setToolSetKind ignores a kind that is not supported on this registry's OS, leaving the
        // default kind from the constructor.
        toolchain.setToolSetKind(toolSetKind);

        final String toolPath = eachElement.getAttributeValue("toolSetPath");
        toolchain.setToolSetPath(toolPath);
        List<CPPToolSet.Option> toolSetOptions = new ArrayList<>();
        for (Element eachOptionElement : eachElement.getChildren("toolSetOption")) {
          // Only MSVC option parsing is tried; elements it returns null for are dropped.
          ContainerUtil.addIfNotNull(toolSetOptions, MSVC.loadOption(eachOptionElement));
        }
        toolchain.setToolSetOptions(toolSetOptions);

        String legacyIsUseCustomCMake = eachElement.getAttributeValue("useCustomCMake");
        // Legacy flag: when absent or "true", the saved CMake path is kept. useCustomCMake="false"
        // drops customCMakePath, leaving it null.
        if (legacyIsUseCustomCMake == null || Boolean.parseBoolean(legacyIsUseCustomCMake)) { // Migrate from custom cmake path
          toolchain.setCustomCMakePath(eachElement.getAttributeValue("customCMakePath"));
        }
        toolchain.setCustomBuildToolPath(eachElement.getAttributeValue("customMakePath"));
        toolchain.setCustomCCompilerPath(eachElement.getAttributeValue("customCCompilerPath"));
        toolchain.setCustomCXXCompilerPath(eachElement.getAttributeValue("customCXXCompilerPath"));
        toolchain.setEnvironment(eachElement.getAttributeValue("environment"));
        // Assigned directly, without notifications; the toolchain has no owner yet, so the setters
        // above don't assert either.
        toolchain.myHostData = loadHostCredentials(eachElement);
        toolchain.myDockerSettingsHandler = loadDockerSettings(eachElement);

        // A missing or unrecognised debuggerKind falls back to bundled GDB.
        CPPDebugger.Kind debuggerKind = CPPDebugger.Kind.BUNDLED_GDB;
        try {
          final String kindString = eachElement.getAttributeValue("debuggerKind");
          if (kindString != null) {
            debuggerKind = CPPDebugger.Kind.valueOf(kindString);
          }
        }
        catch (IllegalArgumentException e) {
          // ignore
        }

        final String customGDBPath = eachElement.getAttributeValue("customGDBPath");

        if (debuggerKind == CPPDebugger.Kind.BUNDLED_GDB) {
          // Decided by the running OS, not by the registry's OS type.
          if (OSType.getCurrent() == OSType.MAC) { // always prefer LLDB over GDB for bundled on macOS
            toolchain.setDebugger(CPPDebugger.bundledLldb());
          }
          else {
            toolchain.setBundledOrToolSetGDB();
          }
        }
        else {
          toolchain.setDebugger(CPPDebugger.create(debuggerKind, customGDBPath));
        }

        // Owner is set only after every setter has run, so loading needs no update block.
        toolchain.setOwner(this);
        toolchains.add(toolchain);
      }

      migrateRemoteDeploymentConfigs(toolchains, version);

      // Under the list monitor so that lazy detection can't interleave with replacing the list.
      synchronized (myToolchains_DoNotAccess) {
        boolean wasDetected = myToolchainsDetected;
        myToolchainsDetected = true;
        // A missing detectedVersion is read as 0 and written back as is by getState. Detection
        // won't run now that the flag is set.
        myToolchainsDetectedVersion = StringUtil.parseInt(toolchainsElement.getAttributeValue("detectedVersion"), 0);
        // Element-wise Toolchain.equals, owner included. Identical state keeps the existing
        // objects and fires nothing.
        if (myToolchains_DoNotAccess.equals(toolchains)) {
          return;
        }
        List<Toolchain> previous = new ArrayList<>(myToolchains_DoNotAccess);
        myToolchains_DoNotAccess.clear();
        myToolchains_DoNotAccess.addAll(toolchains);
        // Events fire only when the list had already been filled, so a first load is silent. The
        // changed set is the union of old and new objects, with no renames.
        if (wasDetected) {
          // fire toolchains changed, e.g. union changes
          Set<Toolchain> changes = new ReferenceOpenHashSet<>();
          changes.addAll(previous);
          changes.addAll(toolchains);
          fireUpdateEvents(changes, Collections.emptyMap());
        }
      }
    }
  }

  // Runs only for state written with version 7 or lower. It collects the host ids of remote
  // toolchains and enables rsync for those configs; version 8 returns at once.
  private static void migrateRemoteDeploymentConfigs(@NotNull List<Toolchain> toolchains, int version) {
    if (version > 7) {
      return;
    }
    List<String> hostIds = toolchains.stream()
      .filter((t) -> t.getToolSetKind() == CPPToolSet.Kind.REMOTE)
      .map((t) -> t.myHostData)
      .filter(Objects::nonNull)
      .map((d) -> d.getId())
      .filter(Objects::nonNull)                         // some remote toolchains can have a null host id
      .collect(Collectors.toList());
    RemoteDeploymentHelper.enableRsyncForConfigs(hostIds);
  }

  // Null host data writes nothing. Otherwise it writes hostId when present and always writes the
  // SSH config name, which loadHostCredentials uses to find the config again.
  private static void saveHostCredentials(@NotNull Element root, @Nullable HostData remoteHost) {
    if (remoteHost == null) {
      return;
    }
    String hostId = remoteHost.getId();
    if (hostId != null) {
      root.setAttribute("hostId", hostId);
    }
    String sshConfigName = remoteHost.getSshConfig().getName();
    root.setAttribute("sshConfigName", sshConfigName);
  }

  // Without hostId there is no host data. With it, the config is looked up by sshConfigName, or by
  // host id through RemoteDeploymentHelper when the name is absent. A config that can't be found
  // gives null, which createCPPEnvironment reports for remote kinds.
  private static @Nullable HostData loadHostCredentials(@NotNull Element root) {
    String hostId = root.getAttributeValue("hostId");
    String sshConfigName = root.getAttributeValue("sshConfigName");
    if (hostId != null) {
      SshConfig sshConfig = sshConfigName != null
        ? SshConfigManager.getInstance(null).findConfigByName(sshConfigName)
        : RemoteDeploymentHelper.getSshConfig(hostId);
      if (sshConfig == null) return null;
      return new HostData(hostId, sshConfig);
    }
    else {
      return null;
    }
  }

  // Saved into a child element that loadDockerSettings reads back; null handler writes nothing.
  private static void saveDockerSettings(@NotNull Element root, @Nullable SettingsHandler handler) {
    if (handler != null) {
      final Element element = new Element("CIDR_DOCKER_CREDENTIALS");
      root.addContent(element);
      handler.save(element);
    }
  }

  // When Docker is not available the saved settings are not loaded. The toolchain then has no
  // handler, so a later save writes no docker element for it.
  private static @Nullable SettingsHandler loadDockerSettings(@NotNull Element root) {
    final Element element = root.getChild("CIDR_DOCKER_CREDENTIALS");
    if (element != null && DockerHelper.isDockerAvailable()) {
      return DockerHelper.getInstance().loadDockerSettings(element);
    }
    return null;
  }

  // A missing or unknown toolSetKind falls back to the default kind for the running OS.
  private static @NotNull CPPToolSet.Kind loadToolSetKind(@NotNull Element toolchainElement) {
    final String toolSetKind = toolchainElement.getAttributeValue("toolSetKind");
    if (toolSetKind != null) {
      try {
        return CPPToolSet.Kind.valueOf(toolSetKind);
      }
      catch (IllegalArgumentException e) {
        /* Generate default toolchain. */
      }
    }
    return CPPToolSet.Kind.getDefaultSupportedOn(OSType.getCurrent());
  }

  // Mutable toolchain settings with volatile fields. While it is owned by a registry, setters
  // assert that an update block is open and queue a change notification.
  public static class Toolchain {
    /**
     * Used by setName and the constructor whenever a name trims to empty.
     */
    public static final String UNNAMED = "Unnamed";
    private final @NotNull OSType myCurrentOSType;
    /**
     * Non-null only while the toolchain is in a registry's list. It decides whether setters check
     * update blocks and send notifications.
     */
    private volatile @Nullable CPPToolchains myOwner;
    private volatile @NotNull String myName;
    private volatile @NotNull CPPToolSet.Kind myToolSetKind;
    private volatile @Nullable String myToolSetPath;  //inherently nlsIssue
    /**
     * Always held as an unmodifiable list; empty until options are set.
     */
    private volatile @NotNull List<CPPToolSet.Option> myToolSetOptions;
    private volatile @Nullable String myCustomCMakePath; //inherently nlsIssue
    private volatile @Nullable String myCustomBuildToolPath; //inherently nlsIssue
    private volatile @Nullable String myCustomCCompilerPath; //inherently nlsIssue
    private volatile @Nullable String myCustomCXXCompilerPath; //inherently nlsIssue
    private volatile @Nullable HostData myHostData;
    private volatile @Nullable SettingsHandler myDockerSettingsHandler;

    /**
     * Ignored by getDebugger for MSVC toolchains, whose debugger is derived from the tool set.
     */
    private volatile @NotNull CPPDebugger myDebugger;
    private volatile @Nullable String myEnvironment; //inherently nlsIssue

    /**
     * Checks which debuggers are bundled to pick the default debugger.
     */
    public Toolchain(@NotNull OSType osType) {
      this(osType, LLDBDriverConfiguration.hasBundledLLDB(), GDB.hasBundledGDB());
    }

    /**
     * Starts unnamed ("Unnamed"), with no options, the OS default kind and a default debugger.
     */
    public Toolchain(@NotNull OSType osType, boolean hasBundledLLDB, boolean hasBundledGDB) {
      myName = normalizeToolchainNameOrUnnamed(null);
      myToolSetOptions = Collections.emptyList();
      myCurrentOSType = osType;
      myToolSetKind = CPPToolSet.Kind.getDefaultSupportedOn(osType);
      myDebugger = getDefaultDebugger(osType, hasBundledLLDB, hasBundledGDB);
    }

    /**
     * macOS prefers bundled LLDB and then bundled GDB; other systems prefer bundled GDB and then
     * bundled LLDB. With neither, a custom GDB with no path is used.
     */
    private static @NotNull CPPDebugger getDefaultDebugger(@NotNull OSType osType, boolean hasBundledLLDB, boolean hasBundledGDB) {
      if (osType == OSType.MAC) {
        if (hasBundledLLDB) {
          return CPPDebugger.bundledLldb();
        }
        else if (hasBundledGDB) {
          return CPPDebugger.bundledGdb();
        }
      }
      else {
        if (hasBundledGDB) {
          return CPPDebugger.bundledGdb();
        }
        else if (hasBundledLLDB) {
          return CPPDebugger.bundledLldb();
        }
      }
      return CPPDebugger.customGdb((File)null);
    }

    public @NotNull OSType getOSType() {
      return myCurrentOSType;
    }

    private @Nullable CPPToolchains getOwner() {
      return myOwner;
    }

    private void setOwner(@Nullable CPPToolchains owner) {
      myOwner = owner;
    }

    /**
     * The copy has no owner, so it can be edited without an update block and passed to
     * addToolchain. Host data and docker settings are copied; options and debugger are shared.
     */
    public @NotNull Toolchain copy() {
      Toolchain copy = new Toolchain(myCurrentOSType);
      copy.myName = myName;
      copy.myToolSetKind = myToolSetKind;
      copy.myToolSetPath = myToolSetPath;
      copy.myToolSetOptions = myToolSetOptions;
      copy.myCustomCMakePath = myCustomCMakePath;
      copy.myCustomBuildToolPath = myCustomBuildToolPath;
      copy.myCustomCCompilerPath = myCustomCCompilerPath;
      copy.myCustomCXXCompilerPath = myCustomCXXCompilerPath;
      HostData hostData = myHostData;
      copy.myHostData = hostData == null ? null : hostData.copy();
      SettingsHandler dockerSettings = myDockerSettingsHandler;
      copy.myDockerSettingsHandler = dockerSettings == null ? null : dockerSettings.copy();
      copy.myDebugger = myDebugger;
      copy.myEnvironment = myEnvironment;
      return copy;
    }

    /**
     * Only owned toolchains need the write access and open block that assertCanUpdate checks.
     */
    private void checkForUpdate() {
      CPPToolchains owner = myOwner;
      if (owner != null) {
        owner.assertCanUpdate();
      }
    }

    /**
     * Unowned toolchains fire nothing; owned ones are queued for the CMake environment event at
     * endUpdate.
     */
    private void notifyCMakeChange() {
      CPPToolchains owner = myOwner;
      if (owner != null) {
        owner.scheduleCMakeEnvUpdatedNotification(this);
      }
    }

    public @NotNull String getName() {
      return myName;
    }

    /**
     * Compares the normalized name, so " gcc " stored as "gcc" doesn't count as a change. Blank
     * input becomes "Unnamed". Rename events come only through toolchainsRenamed.
     */
    public void setName(final String name) {
      checkForUpdate();
      final String newName = normalizeToolchainNameOrUnnamed(name);
      if (!Objects.equals(myName, newName)) {
        myName = newName;
        notifyCMakeChange();
      }
    }

    public @Nullable String getEnvironment() {
      return myEnvironment;
    }

    /**
     * Skips checkForUpdate. On an owned toolchain a change still requires an open update block,
     * because scheduleCMakeEnvUpdatedNotification asserts one.
     */
    public void setEnvironment(@Nullable String environment) {
      if (!Objects.equals(myEnvironment, environment)) {
        myEnvironment = environment;
        notifyCMakeChange();
      }
    }

    /**
     * Like normalizeToolchainName but never null: "  " gives "Unnamed".
     */
    public static @NotNull String normalizeToolchainNameOrUnnamed(final @Nullable String name) {
      final String newName = normalizeToolchainName(name);
      return newName != null ? newName : UNNAMED;
    }

    /**
     * Trims, then turns an empty result into null: " a " gives "a", and "   " gives null.
     */
    public static @Nullable String normalizeToolchainName(final @Nullable String name) {
      return StringUtil.nullize(StringUtil.trim(name));
    }

    public static @NotNull String generateToolchainName(final @NotNull CPPToolSet.Kind kind) {
      return kind.getDisplayName();
    }

    public @NotNull CPPToolSet.Kind getToolSetKind() {
      return myToolSetKind;
    }

    /**
     * A kind not supported on this toolchain's OS is ignored without error, leaving the current
     * kind.
     */
    public void setToolSetKind(final @NotNull CPPToolSet.Kind kind) {
      checkForUpdate();

      if (!kind.isSupportedOn(myCurrentOSType)) return;

      if (myToolSetKind != kind) {
        myToolSetKind = kind;
        notifyCMakeChange();
      }
    }

    public @Nullable String getToolSetPath() {
      return myToolSetPath;
    }

    /**
     * Compared after preparePath, so inputs that prepare to the same path send no notification.
     */
    public void setToolSetPath(final @Nullable String path) {
      checkForUpdate();
      final String newPath = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myToolSetPath, newPath)) {
        myToolSetPath = newPath;
        notifyCMakeChange();
      }
    }

    public @NotNull List<CPPToolSet.Option> getToolSetOptions() {
      return myToolSetOptions;
    }

    /**
     * Wraps the caller's list without copying, so later changes to that list show through. Equal
     * options send nothing.
     */
    public void setToolSetOptions(final @NotNull List<CPPToolSet.Option> toolSetOptions) {
      checkForUpdate();
      if (!Objects.equals(myToolSetOptions, toolSetOptions)) {
        notifyCMakeChange();
        myToolSetOptions = Collections.unmodifiableList(toolSetOptions);
      }
    }

    public @NlsSafe @Nullable String getCustomCMakePath() {
      return myCustomCMakePath;
    }


    public void setCustomCMakePath(@Nullable String path) {
      checkForUpdate();
      String customCMakePath = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCMakePath, customCMakePath)) {
        myCustomCMakePath = customCMakePath;
        notifyCMakeChange();
      }
    }

    public @NlsSafe @Nullable String getCustomBuildToolPath() {
      return myCustomBuildToolPath;
    }

    public void setCustomBuildToolPath(@Nullable String path) {
      checkForUpdate();
      String customBuildToolPath = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomBuildToolPath, customBuildToolPath)) {
        myCustomBuildToolPath = customBuildToolPath;
        notifyCMakeChange();
      }
    }

    /**
     * Checks the current tool set.
     */
    public boolean supportsBundledCMake() {
      return supportsBundledCMake(getToolSet());
    }

    /**
     * WSL, remote and Docker tool sets never use bundled CMake; otherwise it depends on whether
     * bundled CMake exists, with Cygwin checked separately.
     */
    public static boolean supportsBundledCMake(@NotNull CPPToolSet toolset) {
      if (toolset.isWSL() || toolset.isRemote() || toolset.isDocker()) return false;
      return CMakeExecutableTool.hasBundledCMake(toolset.isCygwin());
    }

    /**
     * Only MSVC toolchains get autodetected clang-cl paths. The list stays null until
     * autodetectCustomMSVCCompiler has run.
     */
    public @Nullable List<String> getCustomAutodetectedCCompilerPaths() {
      if (myToolSetKind == CPPToolSet.Kind.MSVC) {
        return myClangClPaths.get();
      }
      return null;
    }

    public @NlsSafe @Nullable String getCustomCCompilerPath() {
      return myCustomCCompilerPath;
    }

    public void setCustomCCompilerPath(@Nullable String path) {
      checkForUpdate();
      String customCCompilerPath = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCCompilerPath, customCCompilerPath)) {
        myCustomCCompilerPath = customCCompilerPath;
        notifyCMakeChange();
      }
    }

    /**
     * C++ uses the same clang-cl list as C.
     */
    public @Nullable List<String> getCustomAutodetectedCXXCompilerPaths() {
      return getCustomAutodetectedCCompilerPaths();
    }

    public @NlsSafe @Nullable String getCustomCXXCompilerPath() {
      return myCustomCXXCompilerPath;
    }

    public void setCustomCXXCompilerPath(@Nullable String path) {
      checkForUpdate();
      String customCCompilerPath = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCXXCompilerPath, customCCompilerPath)) {
        myCustomCXXCompilerPath = customCCompilerPath;
        notifyCMakeChange();
      }
    }

    /**
     * Host data is compared with equals; only a real change sends a notification.
     */
    public void setHostData(@Nullable HostData hostData) {
      checkForUpdate();
      if (!Objects.equals(myHostData, hostData)) {
        myHostData = hostData;
        notifyCMakeChange();
      }
    }

    /**
     * Deletes the remote host entry for the current host data; removeToolchain calls it after the
     * toolchain leaves the list.
     */
    private void clearHostCredentials() {
      HostData.deleteRemoteHost(myHostData);
    }

    /**
     * Returns credentials built from the SSH config, or null for local toolchains.
     */
    @TestOnly
    public @Nullable RemoteCredentials getRemoteCredentials() {
      HostData hostData = myHostData;
      return hostData == null ? null : hostData.getSshConfig().copyToCredentials();
    }

    public @Nullable HostData getHostData() {
      return myHostData;
    }

    public void setDockerSettingsHandler(@Nullable SettingsHandler handler) {
      checkForUpdate();
      if (!Objects.equals(myDockerSettingsHandler, handler)) {
        myDockerSettingsHandler = handler;
        notifyCMakeChange();
      }
    }

    public @Nullable SettingsHandler getDockerSettingsHandler() {
      return myDockerSettingsHandler;
    }

    /**
     * For MSVC the stored debugger is ignored. A null result from isDebugSupportDisabled gives
     * bundled LLDB; any other result gives a custom GDB with no path.
     */
    public @NotNull CPPDebugger getDebugger() {
      if (myToolSetKind == CPPToolSet.Kind.MSVC) {
        return getToolSet().isDebugSupportDisabled() == null ? CPPDebugger.bundledLldb() : CPPDebugger.customGdb((File)null);
      }
      return myDebugger;
    }

    /**
     * No equality check and no notification: debugger changes never produce CMake environment
     * events.
     */
    public void setDebugger(@NotNull CPPDebugger debugger) {
      checkForUpdate();
      myDebugger = debugger;
    }

    /**
     * Bundled GDB when the tool set supports it, otherwise a custom GDB set to the tool set's own
     * GDB path.
     */
    public void setBundledOrToolSetGDB() {
      CPPToolSet toolSet = getToolSet();
      if (!toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB)) {
        setDebugger(CPPDebugger.customGdb(toolSet.getGDBPath()));
      }
      else {
        setDebugger(CPPDebugger.bundledGdb());
      }
    }

    /**
     * Read from the effective debugger, so MSVC toolchains report the derived debugger's path.
     */
    public @Nullable String getCustomGDBExecutablePath() {
      return getDebugger().getGdbExecutablePath();
    }

    public @NotNull CPPDebugger.Kind getDebuggerKind() {
      return getDebugger().getKind();
    }

    public boolean supportsBundledGDB() {
      return supportsBundledGDB(getToolSet());
    }

    /**
     * False whenever no GDB is bundled, whatever the tool set supports.
     */
    static boolean supportsBundledGDB(@NotNull CPPToolSet toolset) {
      if (!GDB.hasBundledGDB()) {
        return false;
      }
      return toolset.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB);
    }

    public boolean supportsBundledLLDB() {
      return supportsBundledLLDB(getToolSet());
    }

    /**
     * False whenever no LLDB is bundled, whatever the tool set supports.
     */
    static boolean supportsBundledLLDB(@NotNull CPPToolSet toolset) {
      if (!LLDBDriverConfiguration.hasBundledLLDB()) {
        return false;
      }
      return toolset.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB);
    }

    @Nullable
    public MSVC getMSVC() {
      return getToolSetIf(CPPToolSet.Kind.MSVC);
    }

    @Nullable
    public MinGW getMinGW() {
      return getToolSetIf(CPPToolSet.Kind.MINGW);
    }

    @Nullable
    public Cygwin getCygwin() {
      return getToolSetIf(CPPToolSet.Kind.CYGWIN);
    }

    @Nullable
    public WSL getWSL() {
      return getToolSetIf(CPPToolSet.Kind.WSL);
    }

    /**
     * Builds a new tool set on each call. Kinds that need a home get the stored path, or an empty
     * string when it is unset.
     */
    public @NotNull CPPToolSet getToolSet() {
      final CPPToolSet.Kind toolSetKind = myToolSetKind;
      if (!toolSetKind.requiresHomePath()) {
        return CPPToolSetFactory.create(toolSetKind);
      }
      final String toolSetPath = myToolSetPath;
      return CPPToolSetFactory.create(toolSetKind, StringUtil.notNullize(toolSetPath));
    }

    /**
     * Null when the kind differs or a required home path is unset, unlike getToolSet, which passes
     * an empty path. The cast to T is unchecked and must match requiredKind.
     */
    @SuppressWarnings("unchecked")
    public <T extends CPPToolSet> @Nullable T getToolSetIf(@NotNull CPPToolSet.Kind requiredKind) {
      final CPPToolSet.Kind toolSetKind = myToolSetKind;
      if (toolSetKind != requiredKind) {
        return null;
      }
      else if (!toolSetKind.requiresHomePath()) {
        return (T)CPPToolSetFactory.create(toolSetKind);
      }
      final String toolSetPath = myToolSetPath;
      return toolSetPath != null ? (T)CPPToolSetFactory.create(toolSetKind, toolSetPath) : null;
    }

    @Override
    public String toString() {
      return "Toolchain{" +
             "myName='" + myName + '\'' +
             '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Toolchain toolchain = (Toolchain)o;
      return myCurrentOSType == toolchain.myCurrentOSType &&
             Objects.equals(myEnvironment, toolchain.myEnvironment) &&
             Objects.equals(myOwner, toolchain.myOwner) &&
             Objects.equals(myName, toolchain.myName) &&
             myToolSetKind == toolchain.myToolSetKind &&
             Objects.equals(myToolSetPath, toolchain.myToolSetPath) &&
             Objects.equals(myToolSetOptions, toolchain.myToolSetOptions) &&
             Objects.equals(myCustomCMakePath, toolchain.myCustomCMakePath) &&
             Objects.equals(myCustomBuildToolPath, toolchain.myCustomBuildToolPath) &&
             Objects.equals(myCustomCCompilerPath, toolchain.myCustomCCompilerPath) &&
             Objects.equals(myCustomCXXCompilerPath, toolchain.myCustomCXXCompilerPath) &&
             Objects.equals(myHostData, toolchain.myHostData) &&
             Objects.equals(myDebugger, toolchain.myDebugger);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myCurrentOSType, myOwner, myName, myToolSetKind, myToolSetPath, myToolSetOptions, myCustomCMakePath,
                          myCustomBuildToolPath, myCustomCCompilerPath, myCustomCXXCompilerPath, myHostData, myDebugger, myEnvironment);
    }

    public static String getDefault() {
      // Localized name given to the single default toolchain that non-Windows detection creates
      // when it finds nothing.
      return message("cpp.toolchains.default.name");
    }
  }

  // Settings storage shows the same name as the toolchains settings page.
  static final class PresentableNameGetter extends State.NameGetter {
    @Override
    public String get() {
      return CPPToolchainsConfigurable.getName();
    }
  }


  // Null until autodetectCustomMSVCCompiler runs, then set once and shared by all toolchains
  // through getCustomAutodetectedCCompilerPaths.
  private static final AtomicReference<ArrayList<String>> myClangClPaths = new AtomicReference<>();
  /*Get clang-cl.exe path from LLVM installation from registry*/
  public static @Nullable File clangClDirFromRegistry() {
    // Reads the default value of the LLVM key in the 32-bit registry view. A missing or empty
    // value, or no clang-cl.exe under its bin folder, gives null.
    final String llvmInstallDir =
      WindowsRegistryUtil.readRegistryDefault("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\LLVM\\LLVM");
    if (llvmInstallDir != null && !llvmInstallDir.isEmpty()) {
      File clangClFile = new File(llvmInstallDir, "bin\\clang-cl.exe");
      if (clangClFile.exists()) {
        return clangClFile;
      }
    }
    return null;
  }

  /*Get clang-cl.exe path from MSVC installation if user has LLVM support*/
  public static @Nullable File clangClDirFromMSVC(@Nullable String toolSetPath) {
    // Looks for the LLVM component under a Visual Studio installation directory; a null path or a
    // missing file gives null.
    if (toolSetPath == null) return null;
    File clangClFile = new File(toolSetPath, "VC\\Tools\\Llvm\\bin\\clang-cl.exe");
    if (clangClFile.exists()) {
      return clangClFile;
    }
    return null;
  }

  /*Get clang-cl.exe path from PATH variable or default installation directory*/
  private static List<File> clangClDirsFromSystem(@NotNull File root, @Nullable String pathVariable) {
    // Checks direct subfolders of root, Program Files and Program Files (x86) whose names contain
    // "llvm" in any case. It then checks PATH entries named bin that contain "llvm". Example:
    // C:\Tools\LLVM\bin passes, and C:\LLVM\lib does not.
    List<File> clangClDirs = new ArrayList<>();
    // Check main directories: C:\ , C:\Program Files\, C:\Program Files (x86)\
    for (File eachRootToCheck : Arrays.asList(root, new File(root, "Program Files"), new File(root, "Program Files (x86)"))) {
      // listFiles returns null for a missing or unreadable folder, which is skipped.
      File[] dirs = eachRootToCheck.listFiles();
      if (dirs == null) continue;
      for (File dir : dirs) {
        if (!dir.isDirectory()) continue;
        if (!StringUtil.containsIgnoreCase(dir.getName(), "llvm")) continue;
        File path = new File(dir.getPath() + "\\bin\\clang-cl.exe");
        if (path.exists()) clangClDirs.add(path);
      }
    }

    // check PATH
    if (pathVariable != null) {
      for (String eachPathDir : PathEnvironmentVariableUtil.getPathDirs(pathVariable)) {
        if (!PathUtil.getFileName(eachPathDir).equalsIgnoreCase("bin")) continue;
        if (!StringUtil.containsIgnoreCase(eachPathDir, "llvm")) continue;
        File path = new File(eachPathDir, "clang-cl.exe");
        if (path.exists()) clangClDirs.add(path);
      }
    }
    return clangClDirs;
  }

  /*Collect all possible clang-cl.exe paths once and cache them*/
  public static void autodetectCustomMSVCCompiler() {
    // Any non-null value, even an empty list, means the scan already ran, so this returns at once.
    if (myClangClPaths.get() != null) {
      return;
    }
    // A set removes files found by more than one source; the order of the final list is not
    // defined.
    Set<File> paths = new HashSet<>();

    File file = clangClDirFromRegistry();
    if (file != null) paths.add(file);

    // The callback returns true for every installation, unlike the detection callback, which
    // returns false once a fully supported installation is seen.
    MSVC.processVisualStudioInstallations((msvcFile, supported) -> {
      File clangClFile = clangClDirFromMSVC(msvcFile.getPath());
      if (clangClFile != null) paths.add(clangClFile);
      return true;
    });

    // The system scan always starts at C:\ and uses the PATH value from EnvironmentUtil.
    paths.addAll(clangClDirsFromSystem(new File("C:\\"), EnvironmentUtil.getValue("PATH")));
    ArrayList<String> pathStrings = new ArrayList<>();
    paths.forEach(item -> pathStrings.add(item.getPath()));
    myClangClPaths.set(pathStrings);
  }
}
