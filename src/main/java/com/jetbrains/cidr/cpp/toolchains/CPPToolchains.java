/*
 * Keeps the application-wide list of C/C++ toolchains, persists it as XML through the platform
 * state component, and hands out CPPEnvironment objects built from a chosen toolchain. The list is
 * filled lazily on first read: it comes from the static InitialToolchains, from a test toolchain
 * in unit-test mode, or from installation scans on Windows. Otherwise it comes from loadState when
 * saved state exists. Edits to owned toolchains must run inside a write action between beginUpdate
 * and endUpdate. During that bracket, changed toolchains and renames are collected, and endUpdate
 * publishes them on CPPToolchainsListener.TOPIC. The nested Toolchain class holds one toolchain's
 * settings, and its setters report changes back to the owning CPPToolchains.
 */
package com.jetbrains.cidr.cpp.toolchains;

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
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet.InstallationProcessor;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Option;
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper;
import com.jetbrains.cidr.system.HostData;
import com.jetbrains.cidr.system.RemoteDeploymentHelper;
import com.jetbrains.cidr.toolchains.EnvironmentProblems;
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
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

import static com.intellij.execution.configurations.PathEnvironmentVariableUtil.getPathDirs;
import static com.intellij.openapi.application.ApplicationManager.getApplication;
import static com.intellij.openapi.util.text.StringUtil.containsIgnoreCase;
import static com.intellij.openapi.util.text.StringUtil.notNullize;
import static com.intellij.openapi.util.text.StringUtil.nullize;
import static com.intellij.openapi.util.text.StringUtil.trim;
import static com.jetbrains.cidr.cpp.CPPLog.LOG;
import static com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind.SSH;
import static com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET;
import static com.jetbrains.cidr.cpp.toolchains.CPPToolSet.Kind.SYSTEM_WINDOWS_TOOLSET;
import static com.jetbrains.cidr.cpp.toolchains.GDB.hasBundledGDB;
import static com.jetbrains.cidr.cpp.toolchains.MSVC.processVisualStudioInstallations;
import static com.jetbrains.cidr.cpp.toolchains.fus.CPPToolchainsDetectedCollector.DETECTED;
import static java.lang.Boolean.parseBoolean;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.unmodifiableList;

@State(name = "CPPToolchains",
       storages = {@Storage(value = "cpp.toolchains.xml",
                            roamingType = RoamingType.PER_OS,
                            deprecated = true),
                   @Storage(value = "toolchains.xml",
                            roamingType = RoamingType.PER_OS)},
       presentableName = CPPToolchains.PresentableNameGetter.class)
public final class CPPToolchains implements PersistentStateComponent<Element> {
  // Written as the "version" attribute on every save; loadState compares a loaded version against
  // 7 to decide whether SSH hosts need rsync migration.
  private static final int STATE_VERSION = 10;
  // Consumed once by detectOnFirstAccess, which reads it and resets it to null; when set, it
  // replaces detection entirely. getState also checks it so that pending toolchains are absorbed
  // before saving.
  public static volatile List<Toolchain> InitialToolchains = null;

  public static @NotNull CPPToolchains getInstance() {
    return getApplication().getService(CPPToolchains.class);
  }

  @NotNull private final OS myCurrentOS;
  // Volatile flag for the double-checked detection in detectOnFirstAccess. It is also set by
  // loadState, which then stops automatic detection from ever running.
  private volatile boolean myToolchainsDetected;
  // Tracks which installation kinds were already scanned. doDetectToolSets skips MinGW/Cygwin when
  // it is 3 or more and MSVC when it is 5 or more, and detection always leaves it at 5.
  private volatile int myToolchainsDetectedVersion;
  // Concurrent list that stores the toolchains and also serves as the lock for detection and
  // loadState. Other code should go through getToolchainsInternal so that lazy detection runs
  // first.
  @NotNull private final List<Toolchain> myToolchains_DoNotAccess = ContainerUtil.createConcurrentList();

  // When set by tests, every createCPPEnvironment call records a synthetic problem and returns
  // null before any toolchain checks run.
  private static volatile boolean ourEmulateEnvironmentError = false;
  // Non-null only between beginUpdate and endUpdate. It is an identity-based set, so a toolchain
  // changed several times in one session is reported once, even though Toolchain.equals compares
  // fields.
  private volatile Set<Toolchain> myUniqueUpdates;
  // Old-name to new-name map collected during an update session; insertion order is kept, so
  // listeners see renames in the order they were recorded.
  private volatile Map<String, String> myRenames;
  // Shared by all instances. It holds null until autodetectCustomMSVCCompiler runs once, and then
  // the list of clang-cl paths that MSVC toolchains offer as autodetected compilers.
  private static final AtomicReference<ArrayList<String>> myClangClPaths = new AtomicReference<>();

  // Production constructor, which uses the real OS and subscribes for the application's lifetime
  // to SSH configuration changes.
  public CPPToolchains() {
    this(OS.CURRENT);
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(SshConfigManager.SSH_CONFIGS, new SshConfigManager.Listener() {
      @Override
      public void sshConfigsChanged() {
        // The refresh is queued onto the UI thread inside a write action, because beginUpdate and
        // the toolchain setters assert write access. Each toolchain with host data gets its
        // HostData rebuilt from the current SSH config with the same id. Toolchains whose config
        // id no longer resolves are left unchanged.
        ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
          beginUpdate();
          SshConfigManager manager = SshConfigManager.getInstance(null);
          for (Toolchain toolchain : getToolchains()) {
            HostData hostData = toolchain.myHostData;
            if (hostData == null) continue;

            SshConfig oldConfig = hostData.getSshConfig();
            final SshUiData sshUiData = manager.findCurrentDataById(oldConfig.getId());
            if (sshUiData == null) continue;

            toolchain.setHostData(hostData.update(sshUiData.getConfig()));
          }
          endUpdate();
        }));
      }
    });
  }

  @TestOnly
  public CPPToolchains(@NotNull OS os) {
    myCurrentOS = os;
  }

  public @NotNull OS getOS() {
    return myCurrentOS;
  }

  /** The OS of these toolchains as the toolchain OS type. */
  public @NotNull com.jetbrains.cidr.toolchains.OSType getOsType() {
    return com.jetbrains.cidr.toolchains.OSType.fromOS(myCurrentOS);
  }

  // Maps a toolset kind to its test system property, reads the property, and requires that no
  // other test property is set. An empty property reads as null, but any other key that is
  // present, even an empty one, triggers the "only one environment" exception. Kinds outside the
  // map throw immediately. For WSL and Docker the value is a distribution or image name, so the
  // file-existence check covers only the path-based kinds.
  private static @Nullable String getTestToolParameter(CPPToolSet.@NotNull Kind environment) {
    Map<CPPToolSet.Kind, String> keys = new HashMap<>();
    keys.put(CPPToolSet.Kind.MSVC, "cpp.test.msvc.home");
    keys.put(CPPToolSet.Kind.MINGW, "cpp.test.mingw.home");
    keys.put(CPPToolSet.Kind.CYGWIN, "cpp.test.cygwin.home");
    keys.put(CPPToolSet.Kind.WSL, "cpp.test.wsl.name");
    keys.put(CPPToolSet.Kind.DOCKER, "cpp.test.docker.image.name");

    String requestedKey = keys.get(environment);
    if (requestedKey == null) {
      throw new RuntimeException("Please add testing support for " + environment);
    }

    String param = nullize(System.getProperty(requestedKey));
    if (param == null) {
      return null;
    }

    for (String otherKey : keys.values()) {
      if (otherKey.equals(requestedKey)) {
        continue;
      }

      if (System.getProperty(otherKey) != null) {
        throw new RuntimeException("Only one testing environment should be specified. Got " + requestedKey + " and " + otherKey);
      }
    }

    // Logged as an assertion failure instead of thrown, so the value is still returned even when
    // the path does not exist.
    LOG.assertTrue(environment == CPPToolSet.Kind.WSL || environment == CPPToolSet.Kind.DOCKER || new File(param).exists(),
                   environment + " not found at: " + param);

    return param;
  }

  @TestOnly
  public static void setEmulateEnvironmentErrorInTests(boolean flag) {
    ourEmulateEnvironmentError = flag;
  }

  /**
   * Retrieves a C/C++ environment for the named toolchain, or for the default one if the name is null.
   *
   * @see #getToolchainByNameOrDefault(String)
   */
  @Nullable
  public static CPPEnvironment createCPPEnvironment(final @Nullable Project project,
                                                    final @Nullable File projectDir,
                                                    final @Nullable String toolchainNameOrNullForDefault,
                                                    @NotNull EnvironmentProblems problems,
                                                    boolean checkIfFunctional,
                                                    @Nullable Runnable onMissingToolchain) {
    // A null name makes getToolchainByNameOrDefault return the default toolchain. A non-null name
    // that matches nothing yields null here, and the private overload then reports "not found"
    // instead of "not configured".
    Toolchain toolchain = getInstance().getToolchainByNameOrDefault(toolchainNameOrNullForDefault);
    return createCPPEnvironment(project, projectDir, toolchain, toolchainNameOrNullForDefault, problems, checkIfFunctional, onMissingToolchain);
  }

  /**
   * Retrieves a C/C++ environment for the provided CPP toolchain.
   *
   * @see #getToolchainByNameOrDefault(String)
   */
  @Contract("_, null, _, _ -> null")
  @Nullable
  public static CPPEnvironment createCPPEnvironment(final @Nullable Project project,
                                                    final @Nullable Toolchain toolchain,
                                                    @NotNull EnvironmentProblems problems,
                                                    boolean checkIfFunctional) {
    return createCPPEnvironment(project, null, toolchain, null, problems, checkIfFunctional, null);
  }

  @Contract("_, _, null, _, _, _, _ -> null")
  @Nullable
  private static CPPEnvironment createCPPEnvironment(final @Nullable Project project,
                                                     final @Nullable File projectDir,
                                                     final @Nullable Toolchain toolchain,
                                                     final @Nullable String requestedToolchainName,
                                                     @NotNull EnvironmentProblems problems,
                                                     boolean checkIfFunctional,
                                                     @Nullable Runnable onMissingToolchain) {
    // A functional check runs the toolset (readVersion) and can block, so outside unit-test mode
    // it must not run while read access is held, such as on the UI thread.
    if (checkIfFunctional) {
      Application app = ApplicationManager.getApplication();
      LOG.assertTrue(app.isUnitTestMode() || !app.isReadAccessAllowed(),
                     "createCPPEnvironment(checkIfFunctional=true) must not be called from UI/readAction");
    }

    if (ourEmulateEnvironmentError) {
      problems.addProblem(ToolchainsBundle.message("dialog.message.emulated.environment.problem"), null);
      return null;
    }

    // Problem text depends on whether a name was requested: with no name, the default is missing;
    // with a name, that specific toolchain is missing. Only the named case can use the caller's
    // onMissingToolchain action.
    if (toolchain == null) {
      if (requestedToolchainName == null) {
        problems
          .addProblem(ToolchainsBundle.message("cpp.toolchains.error.toolchainNotConfigured"), getGenericToolchainsFix(project, null));
      }
      else {
        problems.addProblem(ToolchainsBundle.message("cpp.toolchains.error.toolchainNotFound", requestedToolchainName),
                            getMissingToolchainsFix(project, onMissingToolchain));
      }
      return null;
    }

    // SSH toolchains need both stored host data and an SSH config that still exists in
    // SshConfigManager under the same name; without them no environment is built.
    if (toolchain.myToolSetKind == Kind.SSH) {
      HostData data = toolchain.getHostData();
      if (data == null) {
        problems
          .addProblem(ToolchainsBundle.message("remote.toolchain.credentials.not.specified", toolchain.getName()),
                      getGenericToolchainsFix(project, toolchain));
        return null;
      }

      SshConfig config = data.getSshConfig();
      SshConfigManager manager = SshConfigManager.getInstance(null);
      if (manager.findConfigByName(config.getName()) == null) {
        problems
          .addProblem(ToolchainsBundle.message("ssh.config.0.is.not.found", config.getPresentableFullName()),
                      getGenericToolchainsFix(project, toolchain));
        return null;
      }
    }

    // The functional version check applies only on Windows hosts, judged by OS.CURRENT rather than
    // the instance OS. A toolset with a home directory gets a message naming that directory.
    if (OS.CURRENT == OS.Windows) {
      CPPToolSet toolSet = toolchain.getToolSet();
      if (checkIfFunctional && toolSet.readVersion() == null) {
        String problem;
        if (toolSet instanceof CPPToolSetWithHome) {
          problem = ToolchainsBundle.message("dialog.message.tool.not.found.at", toolSet.getName(), ((CPPToolSetWithHome)toolSet).getHome());
        }
        else {
          problem = toolSet.getName() + ": ";
        }

        problems.addProblem(problem, getGenericToolchainsFix(project, toolchain));
      }
    }

    // Also returns null if the caller passed in a problems object that already held problems, even
    // when this toolchain passed every check.
    if (problems.hasProblems()) {
      return null;
    }

    return new CPPEnvironment(toolchain, project, projectDir);
  }

  // Builds the standard problem action that opens the toolchains settings page. A disposed project
  // is replaced by null so that the dialog still opens without a project.
  static EnvironmentProblems.@NotNull Fix getGenericToolchainsFix(@Nullable Project project, @Nullable Toolchain toolchainToSelect) {
    return new EnvironmentProblems.Fix(ToolchainsBundle.message("cpp.toolchains.error.fix"), () -> {
      // Opened by name, without preselecting toolchainToSelect: the settings page CPPToolchainsConfigurable
      // (026_jetbrains) is not in this build yet
      ShowSettingsUtil.getInstance().showSettingsDialog(project == null || project.isDisposed() ? null : project,
                                                        ToolchainsBundle.message("cpp.toolchains"));
    });
  }

  // Prefers the caller's callback for a missing named toolchain, keeping the same label, and falls
  // back to the generic settings action when no callback is given.
  private static EnvironmentProblems.@NotNull Fix getMissingToolchainsFix(@Nullable Project project, @Nullable Runnable onMissingToolchain) {
    if (onMissingToolchain == null) {
      return getGenericToolchainsFix(project, null);
    }

    return new EnvironmentProblems.Fix(ToolchainsBundle.message("cpp.toolchains.error.fix"), onMissingToolchain);
  }

  @TestOnly
  public int getDetectedVersion() {
    return myToolchainsDetectedVersion;
  }

  @TestOnly
  public void setDetectedVersion(int version) {
    myToolchainsDetectedVersion = version;
  }

  // Returns the first toolchain in list order, so the list order defines the default. An empty
  // list yields null, unless the registry key "clion.use.system.toolchain.as.default" is on; then
  // a fresh trivial native toolchain is built on each call and never added to the list.
  @Nullable
  public Toolchain getDefaultToolchain() {
    List<Toolchain> toolchains = getToolchainsInternal();
    Toolchain toolchain = ContainerUtil.getFirstItem(toolchains);
    if (toolchain == null && Registry.is("clion.use.system.toolchain.as.default")) {
      // Fall back to a trivial native toolchain so callers get a non-null toolchain
      return TrivialNativeToolchain.createInstance(OS.CURRENT);
    }

    return toolchain;
  }

  @Nullable
  public Toolchain getToolchainByNameOrDefault(@Nullable String name) {
    List<Toolchain> toolchains = getToolchainsInternal();

    for (Toolchain each : toolchains) {
      if (each.getName().equals(name)) {
        return each;
      }
    }
    return name != null ? null : getDefaultToolchain();
  }

  /**
   * Copies the list of toolchains. It is thread-safe, meaning it will not fail if the underlying toolchains change concurrently.
   * But it is NOT atomic, meaning the list can be already obsolete when this method returns.
   */
  public @NotNull List<Toolchain> getToolchains() {
    return unmodifiableList(new ArrayList<>(getToolchainsInternal()));
  }

  // Every internal read goes through here, so the first access from any method triggers detection,
  // unless loadState has already marked the list as detected.
  private @NotNull List<Toolchain> getToolchainsInternal() {
    detectOnFirstAccess();
    return myToolchains_DoNotAccess;
  }

  // The toolchain must not be owned yet, and the call must happen inside an update session. After
  // adding, it becomes owned, so its later setters assert write access and report changes.
  public void addToolchain(@NotNull Toolchain toolchain) {
    assert toolchain.getOwner() == null : "Toolchain already has an owner";
    assertCanUpdate();
    doAddToolChainUnsafe(toolchain);
    scheduleCMakeEnvUpdatedNotification(toolchain);
  }

  // Skips the update-session assertions, so it relies on the caller having already checked them.
  private void doAddToolChainUnsafe(@NotNull Toolchain toolchain) {
    toolchain.setOwner(this);
    getToolchainsInternal().add(toolchain);
  }

  // Needs an update session. If the toolchain was in the list, it is disowned, and its stored host
  // credentials and Docker settings are cleared. It is also queued for a change event. A toolchain
  // that was not in the list is ignored.
  public void removeToolchain(@NotNull Toolchain toolchain) {
    assertCanUpdate();
    if (getToolchainsInternal().remove(toolchain)) {
      toolchain.setOwner(null);
      toolchain.clearHostCredentials();
      SettingsHandler dockerSettings = toolchain.myDockerSettingsHandler;
      if (dockerSettings != null) {
        dockerSettings.clear();
      }
      scheduleCMakeEnvUpdatedNotification(toolchain);
    }
  }

  // Called only inside an update session. Adding to the map overwrites any earlier entry for the
  // same old name.
  void toolchainsRenamed(@NotNull List<Pair<String,String>> renamed) {
    assert myRenames != null : "changes should be done inside beforeUpdate/endUpdate";
    renamed.forEach(it -> myRenames.put(it.first, it.second));
  }

  // Opens an update session on the write thread. Nested sessions are not allowed: a second call
  // without endUpdate trips the assertion.
  public void beginUpdate() {
    getApplication().assertWriteAccessAllowed();
    assert myUniqueUpdates == null : "beginUpdate was already called";
    myUniqueUpdates = new ReferenceOpenHashSet<>();
    myRenames = new LinkedHashMap<>();
  }

  // Publishes the changes collected since beginUpdate and then closes the session. If a listener
  // throws during publishing, the fields stay set, and the next beginUpdate would then fail its
  // assertion.
  public void endUpdate() {
    assertCanUpdate();
    fireUpdateEvents(myUniqueUpdates, myRenames);
    myUniqueUpdates = null;
    myRenames = null;
  }

  private void assertCanUpdate() {
    getApplication().assertWriteAccessAllowed();
    assert myUniqueUpdates != null : "beginUpdate was not called";
  }

  // Queues a toolchain for the change event at endUpdate. The Toolchain setters reach this only
  // while the toolchain has an owner.
  private void scheduleCMakeEnvUpdatedNotification(@NotNull Toolchain toolchain) {
    assert myUniqueUpdates != null : "changes should be done inside beforeUpdate/endUpdate";
    myUniqueUpdates.add(toolchain);
  }

  // Both events use syncPublisher, so listeners run on the calling thread before this returns.
  // Empty change sets and empty rename maps are not published at all.
  public static void fireUpdateEvents(@NotNull Set<Toolchain> changes, @NotNull Map<String, String> renames) {
    Application application = getApplication();
    if (!changes.isEmpty()) {
      application.getMessageBus().syncPublisher(CPPToolchainsListener.TOPIC).toolchainCMakeEnvironmentChanged(changes);
    }

    if (!renames.isEmpty()) {
      application.getMessageBus().syncPublisher(CPPToolchainsListener.TOPIC).toolchainsRenamed(renames);
    }
  }

  // Production detection, which passes in the real installation scanners for MSVC, MinGW and
  // Cygwin.
  private void detectOnFirstAccess() {
    detectOnFirstAccess(true,
                        msvcProcessor -> MSVC.processVisualStudioInstallations(msvcProcessor),
                        mingwProcessor -> MinGW.processMinGWInstallations(mingwProcessor),
                        cygwinProcessor -> Cygwin.processCygwinInstallations(cygwinProcessor));
  }

  // Double-checked lazy initialization. The volatile flag lets later calls skip locking, and the
  // inner check stops two threads from both filling the list. The source is InitialToolchains if
  // set, else a test toolchain in unit-test mode when skipping is allowed, else the installation
  // scans. On non-Windows systems, an empty scan result adds a single default Unix toolchain. The
  // finally block marks detection done with version 5 even if detection throws, so a failure is
  // never retried.
  @VisibleForTesting
  public void detectOnFirstAccess(@SuppressWarnings("SameParameterValue") boolean skipDetectionInTests,
                                  @NotNull Consumer<InstallationProcessor> msvcInstallations,
                                  @NotNull Consumer<InstallationProcessor> mingwInstallations,
                                  @NotNull Consumer<InstallationProcessor> cygwinInstallations) {
    if (!myToolchainsDetected) {
      synchronized (myToolchains_DoNotAccess) {
        if (!myToolchainsDetected) {
          try {
            List<Toolchain> initialToolchains = InitialToolchains;
            InitialToolchains = null;
            Application application = getApplication();
            List<Toolchain> detected;
            if (initialToolchains != null) {
              // Owners are cleared first so that the setOwner(this) below gives each toolchain a
              // clean state, even if it came from elsewhere.
              initialToolchains.forEach(it -> it.setOwner(null));
              detected = initialToolchains;
            }
            else if (skipDetectionInTests && application.isUnitTestMode()) {
              Toolchain testToolchain = createTestToolchain();
              detected = Collections.singletonList(testToolchain);
            }
            else {
              detected = doDetectToolSets(myToolchainsDetectedVersion, myCurrentOS, msvcInstallations, mingwInstallations, cygwinInstallations);

              if (myCurrentOS != OS.Windows && detected.isEmpty()) {
                // Register "Default" toolchain only if there are no auto-detected toolchains
                Toolchain defaultToolchain = new Toolchain(myCurrentOS);
                defaultToolchain.setName(Toolchain.getDefault());
                defaultToolchain.setToolSetKind(Kind.SYSTEM_UNIX_TOOLSET);
                // Works because doDetectToolSets returns a mutable ArrayList; the singleton list
                // from the test branch never reaches this line.
                detected.add(defaultToolchain);
              }
            }

            detected.forEach(it -> {
              it.setOwner(this);
              myToolchains_DoNotAccess.add(it);
            });

            DETECTED.log(detected.size());
          }
          finally {
            myToolchainsDetectedVersion = 5;
            myToolchainsDetected = true;
          }
        }
      }
    }
  }

  @ApiStatus.Internal
  @VisibleForTesting
  public @NotNull Toolchain createTestToolchain() {
    Toolchain testToolchain = new Toolchain(myCurrentOS);
    testToolchain.setName("Test Toolchain");

    if (isRemoteTestToolchain()) {
      testToolchain.setToolSetKind(Kind.SSH);
      testToolchain.setCustomCMakePath("/usr/bin/cmake");
      testToolchain.setDebugger(CPPDebugger.customGdb("/usr/bin/gdb"));
    }
    else {
      prepareTestToolchain(testToolchain);
    }
    return testToolchain;
  }

  private static boolean isRemoteTestToolchain() {
    return Boolean.getBoolean("cpp.test.remote.toolchain");
  }

  // Picks the first supported non-system, non-SSH kind whose test property is set. Supported kinds
  // are taken for Windows or Linux according to the host. If no property is set, Unix hosts use
  // the system Unix toolset, and Windows hosts fall back to the bundled MinGW directory or throw
  // with usage help when that directory is missing. WSL and Docker take the value as a name; other
  // kinds take it as the toolset home, canonicalized on Windows.
  private static void prepareTestToolchain(@NotNull Toolchain testToolchain) {
    Kind kind = null;
    String param = null;
    List<Kind> supportedToolchains = ContainerUtil.filter(CPPToolSet.Kind.getSupportedOn(SystemInfo.isWindows ? OS.Windows : OS.Linux),
                                                          t -> !List.of(SYSTEM_WINDOWS_TOOLSET, SSH, SYSTEM_UNIX_TOOLSET).contains(t));
    for (Kind each : supportedToolchains) {
      param = getTestToolParameter(each);
      if (param != null) {
        kind = each;
        break;
      }
    }
    if (kind == null) {
      if (!SystemInfo.isWindows) {
        kind = SYSTEM_UNIX_TOOLSET;
      }
      else {
        // use bundled MinGW by default on Windows
        Path mingw = MinGW.getBundledPath().toAbsolutePath();
        if (!Files.isDirectory(mingw)) {
          throw new RuntimeException("Environment is not specified.\n" +
                                     "For MSVC, MinGW or Cygwin use -Dcpp.test.<msvc/mingw/cygwin>.home to set test environment on Windows.\n" +
                                     "For WSL use -Dcpp.test.wsl.name=name to specify WSL distribution name, also you can specify\n" +
                                     "    custom CMake path using -Dcpp.test.wsl.cmake=path");
        }
        LOG.info("Using bundled MinGW as test toolchain from " + mingw);
        kind = Kind.MINGW;
        param = MinGW.getBundledPath().toAbsolutePath().toString();
      }
    }
    if (kind == Kind.WSL) {
      WSL.initTestWSLToolchain(testToolchain, param);
    }
    else if (kind == Kind.DOCKER) {
      testToolchain.setToolSetKind(Kind.DOCKER);
      // A Docker test toolchain gets its kind even when Docker is unavailable, but its image
      // settings are applied only when Docker is available.
      if (DockerHelper.isDockerAvailable()) {
        DockerHelper.getInstance().setupTestToolchain(testToolchain, param);
      }
    }
    else {
      testToolchain.setToolSetKind(kind);
      if (SystemInfo.isWindows) {
        testToolchain.setToolSetPath(FileUtil.toCanonicalPath(param));
      }
      if (kind == Kind.MSVC) {
        List<Option> toolSetOptions = getTestMSVCOptions();
        if (!toolSetOptions.isEmpty()) {
          testToolchain.setToolSetOptions(toolSetOptions);
        }
      }
    }

    // Every test toolchain still on bundled GDB is passed through setBundledOrToolSetGDB, which
    // switches to the toolset's own GDB when the toolset does not accept the bundled one.
    if (testToolchain.getDebuggerKind() == CPPDebugger.Kind.BUNDLED_GDB) {
      //force set GDB as debugger
      testToolchain.setBundledOrToolSetGDB();
    }
  }

  // Each of arch, platform and version is added only when its -Dcpp.test.msvc.* property is
  // present, so the list may be empty; the caller then keeps the toolchain's default options.
  private static @NotNull List<Option> getTestMSVCOptions() {
    List<Option> options = new ArrayList<>();
    final String arch = System.getProperty("cpp.test.msvc.arch");
    if (arch != null) {
      options.add(new MSVC.Arch(arch));
    }
    final String platform = System.getProperty("cpp.test.msvc.platform");
    if (platform != null) {
      options.add(new MSVC.Platform(platform));
    }
    final String version = System.getProperty("cpp.test.msvc.version");
    if (version != null) {
      options.add(new MSVC.Version(version));
    }
    return options;
  }

  // Scanners run only on Windows, and only for kinds not covered by previousVersion. For example,
  // previousVersion 0 scans MinGW, Cygwin and MSVC, 3 scans only MSVC, and 5 scans nothing. Kinds
  // are visited in Kind.getSupportedOn order, so the result follows that order. Each kind that is
  // found yields one toolchain named after the kind's display name.
  private static List<Toolchain> doDetectToolSets(
    final int previousVersion,
    @NotNull final OS os,
    @NotNull Consumer<InstallationProcessor> msvcInstallations,
    @NotNull Consumer<InstallationProcessor> mingwInstallations,
    @NotNull Consumer<InstallationProcessor> cygwinInstallations) {

    Map<Kind, Consumer<InstallationProcessor>> activeProcessors = new HashMap<>();
    if (os == OS.Windows) {
      if (previousVersion < 3) {
        activeProcessors.put(Kind.MINGW, mingwInstallations);
        activeProcessors.put(Kind.CYGWIN, cygwinInstallations);
      }
      if (previousVersion < 5) {
        activeProcessors.put(Kind.MSVC, msvcInstallations);
      }
    }

    List<Toolchain> result = new ArrayList<>();
    for (Kind kind: Kind.getSupportedOn(os)) {
      Consumer<InstallationProcessor> processor = activeProcessors.get(kind);
      if (processor == null) {
        continue;
      }

      LOG.info("Looking for " + kind + "...");
      final File[] found = new File[1];
      // The scanner callback keeps the first directory reported, lets a fully supported directory
      // replace it, and returns !fullySupported. For example, reports of A (partial) and then B
      // (full) keep B, while A and C (both partial) keep A.
      processor.accept((dir, fullySupported) -> {
        if (found[0] == null || fullySupported) {
          found[0] = dir;
        }
        return !fullySupported;
      });
      if (found[0] != null) {
        LOG.info(kind + " found at " + found[0]);
        Toolchain toolchain = new Toolchain(os);
        toolchain.setName(Toolchain.generateToolchainName(kind));
        toolchain.setToolSetKind(kind);
        toolchain.setToolSetPath(found[0].getPath());
        // Called after the path is set, because the GDB choice depends on the toolset built from
        // kind and path.
        toolchain.setBundledOrToolSetGDB();
        result.add(toolchain);
      }
    }
    return result;
  }

  @Override
  public @NotNull Element getState() {
    Element stateElement = new Element("state");

    if (InitialToolchains != null) {
      // Forces detection so that toolchains handed in through InitialToolchains are in the list
      // and get saved.
      getToolchainsInternal();
    }

    if (myToolchainsDetected) {
      stateElement.setAttribute("version", String.valueOf(STATE_VERSION));

      Element toolchainsElement = new Element("toolchains");
      toolchainsElement.setAttribute("detectedVersion", Integer.toString(myToolchainsDetectedVersion));
      stateElement.addContent(toolchainsElement);

      // Lambda shared by all optional attributes, so a null getter result leaves no attribute
      // instead of failing in setAttribute.
      Function3<Element, String, String, Void> setAttributeIfNotNull = (el, name, value) -> {
        if (value != null) {
          el.setAttribute(name, value);
        }
        return null;
      };

      for (Toolchain toolchain : getToolchainsInternal()) {
        Element toolchainElement = new Element("toolchain");
        toolchainsElement.addContent(toolchainElement);

        toolchainElement.setAttribute("name", toolchain.getName());

        CPPToolSet.Kind kind = toolchain.getToolSetKind();
        toolchainElement.setAttribute("toolSetKind", kind.name());

        setAttributeIfNotNull.invoke(toolchainElement, "toolSetPath", toolchain.getToolSetPath());

        for (CPPToolSet.Option option: toolchain.getToolSetOptions()) {
          Element optionEl = new Element("toolSetOption");
          toolchainElement.addContent(optionEl);
          option.write(optionEl);
        }

        setAttributeIfNotNull.invoke(toolchainElement, "customCMakePath", toolchain.getCustomCMakePath());
        setAttributeIfNotNull.invoke(toolchainElement, "customMakePath", toolchain.getCustomBuildToolPath());
        setAttributeIfNotNull.invoke(toolchainElement, "customCCompilerPath", toolchain.getCustomCCompilerPath());
        setAttributeIfNotNull.invoke(toolchainElement, "customCXXCompilerPath", toolchain.getCustomCXXCompilerPath());

        HostData.save(toolchainElement, toolchain.myHostData);
        saveDockerSettings(toolchainElement, toolchain.myDockerSettingsHandler);

        CPPDebugger.Kind debuggerKind = toolchain.getDebuggerKind();
        toolchainElement.setAttribute("debuggerKind", debuggerKind.name());

        if (debuggerKind == CPPDebugger.Kind.CUSTOM_GDB) {
          setAttributeIfNotNull.invoke(toolchainElement, "customGDBPath", toolchain.getCustomGDBExecutablePath());
        }
        else if (debuggerKind == CPPDebugger.Kind.CUSTOM_LLDB) {
          setAttributeIfNotNull.invoke(toolchainElement, "customPath", toolchain.getDebugger().getCustomPath());
        }
        else if (debuggerKind == CPPDebugger.Kind.CUSTOM_DEBUGGER) {
          setAttributeIfNotNull.invoke(toolchainElement, "customDebuggerId", toolchain.getDebugger().getCustomDebuggerId());
        }

        setAttributeIfNotNull.invoke(toolchainElement, "environment", toolchain.getEnvironment());
      }
    }

    return stateElement;
  }

  @Override
  public void loadState(@NotNull Element state) {
    List<Toolchain> toolchains = new ArrayList<>();

    int version = StringUtil.parseInt(state.getAttributeValue("version"), STATE_VERSION);

    Element toolchainsElement = state.getChild("toolchains");
    if (toolchainsElement != null) {
      for (Element eachElement : (List<Element>)toolchainsElement.getChildren("toolchain")) {
        Toolchain toolchain = new Toolchain(myCurrentOS);

        String name = eachElement.getAttributeValue("name");
        toolchain.setName(name);

        toolchain.setToolSetKind(loadToolSetKind(eachElement));
        toolchain.setToolSetPath(eachElement.getAttributeValue("toolSetPath"));

        List<CPPToolSet.Option> toolSetOptions = new ArrayList<>();

        for (Element eachOptionElement : (List<Element>)eachElement.getChildren("toolSetOption")) {
          // Each option element is read by MSVC.loadOption, and null results are dropped, so
          // unreadable options are skipped silently.
          ContainerUtil.addIfNotNull(toolSetOptions, MSVC.loadOption(eachOptionElement));
        }

        toolchain.setToolSetOptions(toolSetOptions);

        String legacyIsUseCustomCMake = eachElement.getAttributeValue("useCustomCMake");
        // Older state stored "useCustomCMake" next to the path: an explicit "false" drops the
        // saved path, while a missing attribute keeps it.
        if (legacyIsUseCustomCMake == null || parseBoolean(legacyIsUseCustomCMake)) { // old versions considered presence of path to be enough
          toolchain.setCustomCMakePath(eachElement.getAttributeValue("customCMakePath"));
        }

        toolchain.setCustomBuildToolPath(eachElement.getAttributeValue("customMakePath"));
        toolchain.setCustomCCompilerPath(eachElement.getAttributeValue("customCCompilerPath"));
        toolchain.setCustomCXXCompilerPath(eachElement.getAttributeValue("customCXXCompilerPath"));
        toolchain.setEnvironment(eachElement.getAttributeValue("environment"));

        toolchain.myHostData = HostData.load(eachElement);
        toolchain.myDockerSettingsHandler = loadDockerSettings(eachElement);

        // A missing or unknown debuggerKind name falls back to bundled GDB instead of failing the
        // whole load.
        CPPDebugger.Kind debuggerKind = CPPDebugger.Kind.BUNDLED_GDB;
        try {
          String kindString = eachElement.getAttributeValue("debuggerKind");
          if (kindString != null) {
            debuggerKind = CPPDebugger.Kind.valueOf(kindString);
          }
        }
        catch (IllegalArgumentException ignored) {
        }

        String customPath = null;
        if (debuggerKind == CPPDebugger.Kind.CUSTOM_GDB) {
          customPath = eachElement.getAttributeValue("customGDBPath");
        }
        else if (debuggerKind == CPPDebugger.Kind.CUSTOM_LLDB) {
          customPath = eachElement.getAttributeValue("customPath");
        }

        // Bundled GDB is resolved again at load time: on macOS hosts every non-Docker toolchain
        // gets bundled LLDB, and elsewhere the toolset may swap in its own GDB.
        if (debuggerKind == CPPDebugger.Kind.BUNDLED_GDB) {
          if (OS.CURRENT == OS.macOS && toolchain.getToolSetKind() != CPPToolSet.Kind.DOCKER) {
            // force LLDB on macOS for all non-Docker toolchains
            toolchain.setDebugger(CPPDebugger.bundledLldb());
          }
          else {
            toolchain.setBundledOrToolSetGDB();
          }
        }
        else if (debuggerKind == CPPDebugger.Kind.CUSTOM_DEBUGGER) {
          toolchain.setDebugger(CPPDebugger.customDebugger(eachElement.getAttributeValue("customDebuggerId")));
        }
        else {
          toolchain.setDebugger(CPPDebugger.create(debuggerKind, customPath));
        }

        // The owner is set only after every field is set, so none of the setters above asserted
        // write access or scheduled notifications.
        toolchain.setOwner(this);
        toolchains.add(toolchain);
      }

      migrateRemoteDeploymentConfigs(toolchains, version);

      // Held under the same lock as detection, so a concurrent first access cannot fill the list
      // at the same time. Setting the flag first also stops any later automatic detection. A
      // missing detectedVersion reads as 0, which makes all Windows scans eligible if detection
      // ever runs again.
      synchronized (myToolchains_DoNotAccess) {
        boolean wasDetected = myToolchainsDetected;
        myToolchainsDetected = true;

        myToolchainsDetectedVersion = StringUtil.parseInt(toolchainsElement.getAttributeValue("detectedVersion"), 0);
        // List equality uses Toolchain.equals, which compares fields and the owner, so reloading
        // identical state changes nothing and fires nothing.
        if (!myToolchains_DoNotAccess.equals(toolchains)) {
          List<Toolchain> previous = new ArrayList<>(myToolchains_DoNotAccess);
          myToolchains_DoNotAccess.clear();
          myToolchains_DoNotAccess.addAll(toolchains);

          // Events fire only when a list had been in place before; the first load populates
          // silently. The change set holds both removed and added toolchains by identity.
          if (wasDetected) {
            Set<Toolchain> changes = new ReferenceOpenHashSet<>();
            changes.addAll(previous);
            changes.addAll(toolchains);
            fireUpdateEvents(changes, emptyMap());
          }
        }
      }
    }
  }

  // Collects the host ids of SSH toolchains that have host data and an id, and enables rsync for
  // them. This runs only for state whose version is 7 or lower, and also when the list is empty,
  // in which case the id list is empty.
  private static void migrateRemoteDeploymentConfigs(@NotNull List<Toolchain> toolchains, int version) {
    // For state versions up to 7, enable rsync for the hosts of all SSH toolchains
    if (version > 7) {
      return;
    }

    List<String> hostIds = toolchains.stream()
      .filter(t -> t.getToolSetKind() == CPPToolSet.Kind.SSH)
      .map(t -> t.myHostData)
      .filter(Objects::nonNull)
      .map(hostData -> hostData.getId())
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    RemoteDeploymentHelper.enableRsyncForConfigs(hostIds);
  }

  // Writes the Docker settings into a child element only when the toolchain has a handler; the
  // element's contents come from the handler.
  private static void saveDockerSettings(@NotNull Element root, @Nullable SettingsHandler handler) {
    if (handler != null) {
      Element element = new Element("CIDR_DOCKER_CREDENTIALS");
      root.addContent(element);
      handler.save(element);
    }
  }

  // Docker settings are restored only when Docker support is available; otherwise the saved
  // element is ignored and the toolchain loads with no handler.
  private static @Nullable SettingsHandler loadDockerSettings(@NotNull Element root) {
    Element element = root.getChild("CIDR_DOCKER_CREDENTIALS");
    if (element != null && DockerHelper.isDockerAvailable()) {
      return DockerHelper.getInstance().loadDockerSettings(element);
    }
    return null;
  }

  // Reads the stored kind name, mapping the legacy "REMOTE" to SSH. A missing or unrecognized name
  // falls back to the default kind for the current host OS.
  private static CPPToolSet.@NotNull Kind loadToolSetKind(@NotNull Element toolchainElement) {
    String toolSetKind = toolchainElement.getAttributeValue("toolSetKind");
    if (toolSetKind != null) {
      // Legacy name of the SSH kind
      if ("REMOTE".equals(toolSetKind)) {
        toolSetKind = "SSH";
      }

      try {
        return CPPToolSet.Kind.valueOf(toolSetKind);
      }
      catch (IllegalArgumentException ignored) {
      }
    }
    return CPPToolSet.Kind.getDefaultSupportedOn(OS.CURRENT);
  }

  // Reads the default value of the 32-bit-view LLVM registry key as an install directory, and
  // returns its bin\clang-cl.exe only if that file exists.
  public static @Nullable File clangClDirFromRegistry() {
    String RKEY_LLVM_INSTALL_DIR = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\LLVM\\LLVM";
    String installDir = WindowsRegistryUtil.readRegistryDefault(RKEY_LLVM_INSTALL_DIR);
    if (installDir != null && !installDir.isEmpty()) {
      File file = new File(installDir, "bin\\clang-cl.exe");
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  // Picks the clang-cl location under a Visual Studio installation by the default MSVC
  // architecture: x64 and ARM64 have their own folders, and every other architecture uses the
  // plain Llvm\bin folder. Returns null for a null path or a missing file.
  public static @Nullable File clangClDirFromMSVC(@Nullable String toolSetPath) {
    if (toolSetPath == null) {
      return null;
    }

    String location;
    switch (MSVC.Arch.getDefault().getArch().getSource()) {
      case X86_64:
        location = "VC\\Tools\\Llvm\\x64\\bin\\clang-cl.exe";
        break;
      case ARM64:
        location = "VC\\Tools\\Llvm\\ARM64\\bin\\clang-cl.exe";
        break;
      default:
        location = "VC\\Tools\\Llvm\\bin\\clang-cl.exe";
    }

    File file = new File(toolSetPath, location);
    if (file.exists()) {
      return file;
    }
    return null;
  }

  // Collects every existing clang-cl.exe from two kinds of places. The first is the bin folder of
  // each directory under the root or its two Program Files folders whose name contains "llvm" in
  // any case. The second is each PATH entry whose last component is "bin" and which contains
  // "llvm" anywhere; for example, C:\Tools\LLVM\bin qualifies and C:\Tools\LLVM\lib does not.
  // Unreadable directories are skipped, because listFiles returns null for them.
  private static List<File> clangClDirsFromSystem(@NotNull File root,
                                                  @Nullable String pathVariable) {
    List<File> clangClDirs = new ArrayList<>();

    // Looks for folders containing "llvm" (any case) in the root and both Program Files folders;
    // a candidate clang-cl path is added only when it exists.
    for (File eachRootToCheck : Arrays.asList(root, new File(root, "Program Files"), new File(root, "Program Files (x86)"))) {
      File[] dirs = eachRootToCheck.listFiles();
      if (dirs != null) {
        for (File dir : dirs) {
          if (dir.isDirectory() && containsIgnoreCase(dir.getName(), "llvm")) {
            File path = new File(dir.getPath() + "\\bin\\clang-cl.exe");
            if (path.exists()) clangClDirs.add(path);
          }
        }
      }
    }

    if (pathVariable != null) {
      for (String eachPathDir : getPathDirs(pathVariable)) {
        if (PathUtil.getFileName(eachPathDir).equalsIgnoreCase("bin")) {
          if (containsIgnoreCase(eachPathDir, "llvm")) {
            File path = new File(eachPathDir, "clang-cl.exe");
            if (path.exists()) clangClDirs.add(path);
          }
        }
      }
    }

    return clangClDirs;
  }

  // Runs the scan once per application, after which myClangClPaths is non-null and later calls
  // return at once. Sources are the registry, every Visual Studio installation (the callback
  // always returns true to keep going), and the C:\ drive with PATH. A HashSet drops duplicate
  // files, so the stored order is not specified.
  public static void autodetectCustomMSVCCompiler() {
    if (myClangClPaths.get() != null) {
      return;
    }

    Set<File> paths = new HashSet<>();
    File file = clangClDirFromRegistry();
    if (file != null) {
      paths.add(file);
    }

    processVisualStudioInstallations((msvcFile, supported) -> {
      File clangClFile = clangClDirFromMSVC(msvcFile.getPath());
      if (clangClFile != null) {
        paths.add(clangClFile);
      }
      return true;
    });

    paths.addAll(clangClDirsFromSystem(new File("C:\\"), EnvironmentUtil.getValue("PATH")));

    ArrayList<String> pathStrings = new ArrayList<>();
    paths.forEach(item -> pathStrings.add(item.getPath()));
    myClangClPaths.set(pathStrings);
  }

  // LLDBDriverConfiguration.hasBundledLLDB() (040_cidr, with the debugger backend, is not in this build yet): whether
  // the IDE ships an LLDB for this machine's architecture
  private static boolean hasBundledLLDB() {
    // Builds the bundled LLDB path from the CPU architecture and the host library layout; for
    // example, an ARM64 Mac checks "lldb/aarch64/LLDB.framework".
    String arch = com.intellij.util.system.CpuArch.CURRENT == com.intellij.util.system.CpuArch.ARM64 ? "aarch64" : "x64";
    String library = SystemInfo.isMac ? "LLDB.framework" : SystemInfo.isWindows ? "bin/liblldb.dll" : "lib/liblldb.so";
    return com.jetbrains.cidr.CidrPathManager.getBinPath(CPPToolchains.class, "lldb", "lldb/" + arch + "/" + library, null).toFile().exists();
  }

  // Supplies the localized name under which the platform shows this state component.
  final static class PresentableNameGetter extends State.NameGetter {
    @Override
    public String get() {
      // CPPToolchainsConfigurable.getName(): the settings page (026_jetbrains) is not in this build yet
      return ToolchainsBundle.message("cpp.toolchains");
    }
  }

  // One toolchain's settings: toolset kind and path, options, custom tool and compiler paths,
  // environment, remote host or Docker data, and debugger. While owned by a CPPToolchains, most
  // setters assert an open update session. Setters report a real value change with
  // notifyCMakeChange, except setDebugger, which never does. Unowned toolchains, such as copies or
  // ones being loaded, can be edited freely.
  public static class Toolchain {
    public static final String UNNAMED = "Unnamed";

    @NotNull private final OS myCurrentOS;
    private volatile @Nullable CPPToolchains myOwner;
    private volatile @NlsSafe @NotNull String myName;
    private volatile CPPToolSet.@NotNull Kind myToolSetKind;
    private volatile @Nullable String myToolSetPath;
    /**
     * Stored as an unmodifiable view by setToolSetOptions, so copy can share the same list between
     * toolchains.
     */
    private volatile @NotNull List<CPPToolSet.Option> myToolSetOptions;
    private volatile @Nullable String myCustomCMakePath;
    private volatile @Nullable String myCustomBuildToolPath;
    private volatile @Nullable String myCustomCCompilerPath;
    private volatile @Nullable String myCustomCXXCompilerPath;
    private volatile @Nullable HostData myHostData;
    private volatile @Nullable SettingsHandler myDockerSettingsHandler;
    private volatile @NotNull CPPDebugger myDebugger;
    private volatile @Nullable String myEnvironment;

    public Toolchain(@NotNull final OS os) {
      this(os, null);
    }

    public Toolchain(@NotNull final OS os, boolean hasBundledLLDB, boolean hasBundledGDB) {
      this(os, null, hasBundledLLDB, hasBundledGDB);
    }

    protected Toolchain(@NotNull final OS os, @Nullable Kind toolSetKind) {
      this(os, toolSetKind, hasBundledLLDB(), GDB.hasBundledGDB());
    }

    /**
     * Every constructor ends here. The name starts as "Unnamed", options start empty, a null kind
     * becomes the OS default, and the debugger is chosen from the bundled-debugger flags.
     */
    private Toolchain(@NotNull final OS os, @Nullable Kind toolSetKind, boolean hasBundledLLDB, boolean hasBundledGDB) {
      myName = normalizeToolchainNameOrUnnamed(null);
      myToolSetOptions = emptyList();
      myCurrentOS = os;
      myToolSetKind = toolSetKind != null ? toolSetKind : CPPToolSet.Kind.getDefaultSupportedOn(os);
      myDebugger = getDefaultDebugger(os, hasBundledLLDB, hasBundledGDB);
    }

    /**
     * Prefers LLDB on macOS and GDB elsewhere, taking the other bundled one as the second choice.
     * For example, macOS with both gives LLDB and Linux with both gives GDB. With neither, it
     * falls back to a custom GDB with no path.
     */
    private static @NotNull CPPDebugger getDefaultDebugger(@NotNull OS os, boolean hasBundledLLDB, boolean hasBundledGDB) {
      if (os == OS.macOS) {
        if (hasBundledLLDB) return CPPDebugger.bundledLldb();
        if (hasBundledGDB) return CPPDebugger.bundledGdb();
      }
      else {
        if (hasBundledGDB) return CPPDebugger.bundledGdb();
        if (hasBundledLLDB) return CPPDebugger.bundledLldb();
      }

      return CPPDebugger.customGdb((File)null);
    }

    public @NotNull OS getOS() {
      return myCurrentOS;
    }

    private @Nullable CPPToolchains getOwner() {
      return myOwner;
    }

    private void setOwner(@Nullable CPPToolchains owner) {
      myOwner = owner;
    }

    /**
     * Produces an unowned toolchain with the same settings, so it can be edited outside an update
     * session. Host data and Docker settings are duplicated through their own copy methods, and
     * the remaining fields are assigned directly. The copy's owner differs from an owned original,
     * so the two are not equal.
     */
    public @NotNull Toolchain copy() {
      Toolchain copy = new Toolchain(myCurrentOS);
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
     * Enforces the update-session rule only for owned toolchains; unowned ones skip it.
     */
    private void checkForUpdate() {
      CPPToolchains owner = myOwner;
      if (owner != null) {
        owner.assertCanUpdate();
      }
    }

    /**
     * Queues this toolchain for the owner's endUpdate event; without an owner nothing is recorded.
     */
    private void notifyCMakeChange() {
      CPPToolchains owner = myOwner;
      if (owner != null) {
        owner.scheduleCMakeEnvUpdatedNotification(this);
      }
    }

    public @NotNull @NlsSafe String getName() {
      return myName;
    }

    /**
     * The name is normalized first, so "  gcc  " is stored as "gcc" and a blank or null name
     * becomes "Unnamed". A change is reported only when the normalized name differs.
     */
    public void setName(String name) {
      checkForUpdate();
      name = normalizeToolchainNameOrUnnamed(name);
      if (!Objects.equals(myName, name)) {
        myName = name;
        notifyCMakeChange();
      }
    }

    public @Nullable String getEnvironment() {
      return myEnvironment;
    }

    /**
     * Unlike the other setters, this does not call checkForUpdate. The change report still needs
     * an open session on an owned toolchain, because scheduleCMakeEnvUpdatedNotification asserts
     * one.
     */
    public void setEnvironment(@Nullable String environment) {
      if (!Objects.equals(myEnvironment, environment)) {
        myEnvironment = environment;
        notifyCMakeChange();
      }
    }

    public static @NotNull String normalizeToolchainNameOrUnnamed(@Nullable String name) {
      name = normalizeToolchainName(name);
      return name == null ? UNNAMED : name;
    }

    /**
     * Trims and turns a blank result into null, so callers can tell that no usable name was given.
     */
    public static @Nullable String normalizeToolchainName(@Nullable String name) {
      return nullize(trim(name));
    }

    public static @NotNull String generateToolchainName(CPPToolSet.@NotNull Kind kind) {
      return kind.getDisplayName();
    }

    public CPPToolSet.@NotNull Kind getToolSetKind() {
      return myToolSetKind;
    }

    /**
     * A kind not supported on this toolchain's OS is ignored silently, leaving the old kind in
     * place, and nothing is reported.
     */
    public void setToolSetKind(CPPToolSet.@NotNull Kind kind) {
      checkForUpdate();
      if (!kind.isSupportedOn(myCurrentOS)) {
        return;
      }

      if (myToolSetKind != kind) {
        myToolSetKind = kind;
        notifyCMakeChange();
      }
    }

    public @Nullable @NlsSafe String getToolSetPath() {
      return myToolSetPath;
    }

    /**
     * The path passes through CPPToolchainsUtil.preparePath before comparison, so a path that
     * normalizes to the stored value counts as unchanged. The other custom path setters work the
     * same way.
     */
    public void setToolSetPath(@Nullable String path) {
      checkForUpdate();
      path = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myToolSetPath, path)) {
        myToolSetPath = path;
        notifyCMakeChange();
      }
    }

    public @NotNull List<Option> getToolSetOptions() {
      return myToolSetOptions;
    }

    /**
     * The change is reported before the new list is stored, and equality compares list contents,
     * so passing an equal new list does nothing.
     */
    public void setToolSetOptions(@NotNull List<Option> toolSetOptions) {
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
      path = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCMakePath, path)) {
        myCustomCMakePath = path;
        notifyCMakeChange();
      }
    }

    public @NlsSafe @Nullable String getCustomBuildToolPath() {
      return myCustomBuildToolPath;
    }

    public void setCustomBuildToolPath(@Nullable String path) {
      checkForUpdate();
      path = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomBuildToolPath, path)) {
        myCustomBuildToolPath = path;
        notifyCMakeChange();
      }
    }

    public boolean supportsBundledCMake() {
      return CPPToolchains.Toolchain.supportsBundledCMake(getToolSet());
    }

    /**
     * Bundled CMake applies only to local, non-Cygwin toolsets, and only when a bundled CMake
     * exists.
     */
    public static boolean supportsBundledCMake(@NotNull final CPPToolSet toolset) {
      return !toolset.getKind().isRemoteLike() && !toolset.isCygwin() && CMakeExecutableTool.hasBundledCMake();
    }

    /**
     * Only MSVC toolchains expose the shared clang-cl list, and it stays null until
     * autodetectCustomMSVCCompiler has run. The C++ variant below returns the same list.
     */
    public @Nullable List<String> getCustomAutodetectedCCompilerPaths() {
      if (myToolSetKind == Kind.MSVC) {
        return myClangClPaths.get();
      }
      return null;
    }

    public @NlsSafe @Nullable String getCustomCCompilerPath() {
      return myCustomCCompilerPath;
    }

    public void setCustomCCompilerPath(@Nullable String path) {
      checkForUpdate();
      path = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCCompilerPath, path)) {
        myCustomCCompilerPath = path;
        notifyCMakeChange();
      }
    }

    public @Nullable List<String> getCustomAutodetectedCXXCompilerPaths() {
      return getCustomAutodetectedCCompilerPaths();
    }

    public @NlsSafe @Nullable String getCustomCXXCompilerPath() {
      return myCustomCXXCompilerPath;
    }

    public void setCustomCXXCompilerPath(@Nullable String path) {
      checkForUpdate();
      path = CPPToolchainsUtil.preparePath(path);
      if (!Objects.equals(myCustomCXXCompilerPath, path)) {
        myCustomCXXCompilerPath = path;
        notifyCMakeChange();
      }
    }

    public void setHostData(@Nullable HostData hostData) {
      checkForUpdate();
      if (!Objects.equals(myHostData, hostData)) {
        myHostData = hostData;
        notifyCMakeChange();
      }
    }

    /**
     * Deletes the stored remote host for the current host data; removeToolchain calls it after the
     * toolchain is taken out of the list.
     */
    private void clearHostCredentials() {
      HostData.deleteRemoteHost(myHostData);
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

    public @NotNull CPPDebugger getDebugger() {
      return myDebugger;
    }

    /**
     * Asserts the update session for owned toolchains, but never schedules a change event, so
     * debugger switches do not reach CPPToolchainsListener.
     */
    public void setDebugger(@NotNull CPPDebugger debugger) {
      checkForUpdate();
      myDebugger = debugger;
    }

    /**
     * Builds the toolset from the current kind and path. If that toolset rejects bundled GDB, the
     * debugger becomes a custom GDB at the toolset's own GDB path; otherwise it becomes bundled
     * GDB.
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

    public @Nullable String getCustomGDBExecutablePath() {
      return getDebugger().getGdbExecutablePath();
    }

    public CPPDebugger.@NotNull Kind getDebuggerKind() {
      return getDebugger().getKind();
    }

    /**
     * Decides support by debugger kind. The bundled kinds also need the debugger to ship with the
     * IDE. Custom debuggers must be found by id and must accept the toolset, so an unknown id
     * counts as unsupported.
     */
    public boolean isDebuggerSupported() {
      CPPToolSet toolset = getToolSet();
      final CPPDebugger cppDebugger = getDebugger();
      return switch (cppDebugger.getKind()) {
        case BUNDLED_GDB -> supportsBundledGDB();
        case BUNDLED_LLDB -> supportsBundledLLDB();
        case CUSTOM_GDB -> toolset.supportsDebugger(CPPDebugger.Kind.CUSTOM_GDB);
        case CUSTOM_LLDB -> toolset.supportsDebugger(CPPDebugger.Kind.CUSTOM_LLDB);
        case CUSTOM_DEBUGGER -> {
          String debuggerId = cppDebugger.getCustomDebuggerId();
          CLionCustomDebugger debugger = CLionToolchainDebuggerProvider.findDebugger(debuggerId);
          yield debugger != null && debugger.isApplicable(toolset);
        }
      };
    }

    public boolean supportsBundledGDB() {
      if (!hasBundledGDB()) return false;
      CPPToolSet toolset = getToolSet();
      return toolset.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB);
    }

    public boolean supportsBundledLLDB() {
      if (!hasBundledLLDB()) return false;
      CPPToolSet toolset = getToolSet();
      return toolset.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB);
    }

    public @Nullable MSVC getMSVC() {
      return getToolSetIf(Kind.MSVC);
    }

    public @Nullable MinGW getMinGW() {
      return getToolSetIf(Kind.MINGW);
    }

    public @Nullable Cygwin getCygwin() {
      return getToolSetIf(Kind.CYGWIN);
    }

    public @Nullable WSL getWSL() {
      return getToolSetIf(Kind.WSL);
    }

    /**
     * A new toolset object is created on each call from the current kind and path. For kinds that
     * need a home, notNullize stops a null path from reaching the factory.
     */
    public @NotNull CPPToolSet getToolSet() {
      Kind kind = myToolSetKind;
      if (!kind.requiresHomePath()) {
        CPPToolSet set = CPPToolSetFactory.create(kind);
        return set;
      }
      else {
        String path = myToolSetPath;
        CPPToolSet set = CPPToolSetFactory.create(kind, notNullize(path));
        return set;
      }
    }

    @SuppressWarnings("unchecked")
    public @Nullable <T extends CPPToolSet> T getToolSetIf(@NotNull CPPToolSet.Kind requiredKind) {
      Kind kind = myToolSetKind;
      if (kind != requiredKind) {
        return null;
      }
      else if (!kind.requiresHomePath()) {
        return (T)CPPToolSetFactory.create(kind);
      }
      else {
        String path = myToolSetPath;
        return path == null ? null : (T)CPPToolSetFactory.create(kind, path);
      }
    }

    @Override
    public String toString() {
      return "Toolchain{myName='" + myName + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Toolchain toolchain = (Toolchain)o;

      if (myCurrentOS != toolchain.myCurrentOS) return false;
      if (!Objects.equals(myEnvironment, toolchain.myEnvironment)) return false;
      if (!Objects.equals(myOwner, toolchain.myOwner)) return false;
      if (!Objects.equals(myName, toolchain.myName)) return false;
      if (myToolSetKind != toolchain.myToolSetKind) return false;
      if (!Objects.equals(myToolSetPath, toolchain.myToolSetPath)) return false;
      if (!Objects.equals(myToolSetOptions, toolchain.myToolSetOptions)) return false;
      if (!Objects.equals(myCustomCMakePath, toolchain.myCustomCMakePath)) return false;
      if (!Objects.equals(myCustomBuildToolPath, toolchain.myCustomBuildToolPath)) return false;
      if (!Objects.equals(myCustomCCompilerPath, toolchain.myCustomCCompilerPath)) return false;
      if (!Objects.equals(myCustomCXXCompilerPath, toolchain.myCustomCXXCompilerPath)) return false;
      if (!Objects.equals(myHostData, toolchain.myHostData)) return false;
      return Objects.equals(myDebugger, toolchain.myDebugger);
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals, owner included, so the hash changes when setOwner runs; a
      // toolchain should not sit in a hash-based set while it is added or removed.
      return Objects.hash(myCurrentOS, myOwner, myName, myToolSetKind, myToolSetPath, myToolSetOptions, myCustomCMakePath,
                          myCustomBuildToolPath, myCustomCCompilerPath, myCustomCXXCompilerPath, myHostData, myDebugger, myEnvironment);
    }

    /**
     * Localized name for the default Unix toolchain that detection adds when a non-Windows scan
     * finds nothing.
     */
    public static String getDefault() {
      return ToolchainsBundle.message("cpp.toolchains.default.name");
    }
  }
}
