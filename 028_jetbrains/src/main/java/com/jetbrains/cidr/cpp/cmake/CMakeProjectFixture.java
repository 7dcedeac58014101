/*
 * Test fixture that opens CMake projects in IDE tests and configures their CMake settings
 * profiles. It waits for the CMake workspace to initialize and reload, asserts console messages
 * and model targets, and builds, cleans or compiles run configurations. setUp installs a
 * generation-parameters hook that runs every CMake generation through prepareCMakeProjectCache.
 * That hook shares one cache of compiler-check artifacts across all fixtures, keyed by compilers,
 * flags and generator, so CMake need not probe the compilers again for each test project.
 * initProject stores a settings configurator before opening. doOpenProject then suppresses the
 * automatic reload, waits for workspace initialization, triggers one reload and waits for it.
 * tearDown clears the test settings again.
 */
package com.jetbrains.cidr.cpp.cmake;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.process.ProcessListener;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.task.ProjectTaskContext;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.StartupActivityTestUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.Function;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.CidrTestCaseBase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.CidrTestUtils;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.CPPProjectFixture;
import com.jetbrains.cidr.cpp.CPPRunConfigurationUtil;
import com.jetbrains.cidr.cpp.CPPTestUtil;
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeData;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorUtils;
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage;
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel;
import com.jetbrains.cidr.cpp.cmake.model.CMakeModelConfigurationData;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.model.CMakeVariable;
import com.jetbrains.cidr.cpp.cmake.presets.ParseKt;
import com.jetbrains.cidr.cpp.cmake.presets.Preset;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.build.CMakeBuild;
import com.jetbrains.cidr.cpp.toolchains.MSVC;
import com.jetbrains.cidr.cpp.toolchains.Ninja;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class CMakeProjectFixture extends CPPProjectFixture<CMakeAppRunConfiguration.BuildAndRunConfigurations> {
  private final static Logger LOG = Logger.getInstance(CMakeProjectFixture.class);
  /**
   * Upper bound for waitForCMakeToInitialize, whether it blocks on the future or pumps EDT events
   * while waiting.
   */
  private static final int CMAKE_WORKSPACE_INITIALIZATION_TIMEOUT_MS = 30 * 1000;
  /**
   * Passed to CMakeWorkspace.waitForReloadsToFinish on every waitForReloads call; the default is
   * five minutes and setCMakeReloadTimeoutMs changes it for later waits.
   */
  private int myCMakeReloadTimeoutMs = 5 * 60 * 1000;

  private VirtualFile myCMakeListsFile;
  /**
   * When false, doOpenProject returns right after opening, without waiting for workspace
   * initialization or reloads; tearDown resets it to true for the next test.
   */
  private boolean myReloadOnProjectInit = true;
  /**
   * Static and concurrent, so it is shared by every fixture and thread in the JVM for the process
   * lifetime. Each value holds the prepared cache directory, or null once generation for that key
   * has failed.
   */
  private final static Map<String,FutureResult<File>> ourCMakeProjectCacheDirs = new ConcurrentHashMap<>();

  public CMakeProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    super(testDataFixture);
  }

  /**
   * Only affects later waitForReloads calls; reloads already being waited on keep the old value.
   */
  public void setCMakeReloadTimeoutMs(int cmakeReloadTimeoutMs) {
    myCMakeReloadTimeoutMs = cmakeReloadTimeoutMs;
  }


  @Override
  public void collectAllowedRoots(@NotNull List<? super String> roots) {
    super.collectAllowedRoots(roots);

    // Adds the IDE system directory to the allowed roots on top of those collected by super.
    roots.add(PathManager.getSystemDir().toString());
  }

  public int getCMakeReloadTimeoutMs() {
    return myCMakeReloadTimeoutMs;
  }

  @NotNull
  public static CMakeGeneratorParameters prepareCMakeProjectCache(@NotNull CMakeGeneratorParameters parameters) {
    final List<String> options = new ArrayList<>(parameters.getAdditionalOptions());
    // skip when a cache script is already passed with -C
    if (!options.contains("-C")) {
      File cacheScript = createAndCopyCMakeProjectCache(parameters);
      if(cacheScript != null){
        options.add("-C");
        options.add(CPPTestUtil.getTestCPPEnvironment().toEnvPath(cacheScript.getPath()));
      }
    }
    return parameters.withAdditionalOptions(options);
  }

  // An optimization to prevent compiler invocation in CMake.
  // Instead, it copies CMake run-time artifacts from another dir with same compilers. Like the first run of CMake in some other project.
  // This trick possible only for test projects without project cache itself and toolchain file passed manually.
  @Nullable
  private static File createAndCopyCMakeProjectCache(@NotNull CMakeGeneratorParameters parameters) {
    // Name of the generated set()-script inside each cached directory; the same name is used when
    // writing it and when returning it.
    final String cacheFileName = "cache_script.txt";

    List<String> cmakeOptions = parameters.getAdditionalOptions();
    // Finds the first option that starts with the name or with "-D" plus the name, strips one
    // leading "-D" and trims, so "-DCMAKE_C_COMPILER=/usr/bin/cc" yields
    // "CMAKE_C_COMPILER=/usr/bin/cc". It returns null when no option matches. Callers re-add "-D"
    // when they pass the value on.
    Function<String, String> getCMakeOption = (option) -> {
      String result = ContainerUtil.find(cmakeOptions, it -> it.startsWith(option) || it.startsWith("-D" + option));
      if(result != null) {
        result = StringUtil.trimStart(result, "-D").trim();
      }

      return result;
    };

    String toolchainFile = getCMakeOption.fun("CMAKE_TOOLCHAIN_FILE");

    // the compilers are defined in the Toolchain file, so do the regular way
    if(toolchainFile != null) return null;

    // the compilers are defined by a preset, which is not parsed here
    if(cmakeOptions.contains(Preset.presetOption)) return null;

    String cCompiler = getCMakeOption.fun("CMAKE_C_COMPILER");
    String cxxCompiler = getCMakeOption.fun("CMAKE_CXX_COMPILER");
    String cFlags = getCMakeOption.fun("CMAKE_C_FLAGS");
    String cxxFlags = getCMakeOption.fun("CMAKE_CXX_FLAGS");
    String generatorFlag = parameters.getGeneratorSpec().asCommandLineOption();

    // String concatenation turns absent options into "null", so a run with default compilers and
    // no flags gets the key "null:null:null:null:" plus the generator option. Every such run with
    // the same generator shares one cache entry.
    String cacheKey = cCompiler + ":" + cxxCompiler + ":" + cFlags + ":" + cxxFlags + ":" + generatorFlag;

    final Consumer<String> printLog = (action) -> {
      if(cCompiler == null && cxxCompiler == null) {
        LOG.debug(action + " CMake project cache for default compilers");
      }
      else {
        LOG.debug(action + " CMake project cache for compilers:\n\t" +
                  StringUtil.notNullize(cCompiler, "CMAKE_C_COMPILER=<default>") + "\n\t" +
                  StringUtil.notNullize(cxxCompiler, "CMAKE_CXX_COMPILER=<default>")
        );
      }
    };

    // computeIfAbsent yields a single FutureResult per key. Locking on it lets the first caller
    // generate the cache while others with the same key block, then find isDone true and skip
    // generation. Different keys generate in parallel.
    FutureResult<File> cachedDirResult = ourCMakeProjectCacheDirs.computeIfAbsent(cacheKey, __ -> new FutureResult<>());
    synchronized (cachedDirResult) {
      // A result set to null by an earlier failure also counts as done, so a failed key is not
      // retried; later callers get null below and fall back to a regular configuration.
      if (!cachedDirResult.isDone()) {
        printLog.accept("Preparing");

        File tempDir = null;
        File cachedDir = null;
        try {
          // Use /var/folders on Mac instead of "/tmp" which is symlink to it
          final File sysTempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
          // Scratch directory for the throwaway CMake run; the finally block always deletes it,
          // whether generation succeeds or fails.
          tempDir = FileUtil.createTempDirectory(sysTempDir, "cmake_project_cache", "temp", true);

          // An empty CMakeLists.txt is enough for the generator run whose compiler check files are
          // copied below.
          final boolean createdCMakeListsTxt = new File(tempDir, "CMakeLists.txt").createNewFile();
          assertTrue(createdCMakeListsTxt);

          List<String> cacheGenerationOption = new ArrayList<>();
          // The values from getCMakeOption have lost their "-D" prefix, so it is added back before
          // they are passed to CMake.
          if (cCompiler != null) cacheGenerationOption.add("-D" + cCompiler);
          if (cxxCompiler != null) cacheGenerationOption.add("-D" + cxxCompiler);
          if (cFlags != null) cacheGenerationOption.add("-D" + cFlags);
          if (cxxFlags != null) cacheGenerationOption.add("-D" + cxxFlags);
          // Ninja generators get the bundled Ninja as CMAKE_MAKE_PROGRAM, in system-independent
          // form, when the test environment provides one; otherwise nothing is added.
          if (CMakeGeneratorType.isNinja(parameters.getGeneratorSpec().getGenerator())) {
            Path ninja = Ninja.getBundledNinja(CPPTestUtil.getTestCPPEnvironment());
            if (ninja != null) {
              cacheGenerationOption.add("-DCMAKE_MAKE_PROGRAM=" + FileUtil.toSystemIndependentName(ninja.toString()));
            }
          }

          final CMakeRunner.CMakeOutput output;
          // Tests can make CMake runs fail on purpose. The flag is forced off so the cache run
          // itself is not affected, and the finally block restores the caller's value even if the
          // run throws.
          final boolean errorInTests = CMakeRunner.getEmulateCMakeExecutionErrorInTests();
          try {
            CMakeRunner.setEmulateCMakeExecutionErrorInTests(false);
            output = CMakeGeneratorUtils.runCMakeGenerator(
              CPPTestUtil.getTestCPPEnvironment(),
              tempDir.toPath(),
              tempDir.toPath(),
              cacheGenerationOption,
              generatorFlag
            );
          }
          finally {
            CMakeRunner.setEmulateCMakeExecutionErrorInTests(errorInTests);
          }

          // A failed assertion here is a Throwable, so the catch below records null for this key
          // and rethrows it wrapped.
          assertEquals("Non-zero exit code:\n" + output.getOutput(), 0, output.getExitCode());

          cachedDir = FileUtil.createTempDirectory(sysTempDir, "cmake_project_cache", null, true);
          // Picks the version-named checks directory: "3.28.1" matches the pattern, while a name
          // like "CMakeTmp" does not. Only the first match is used. Only entries whose names end
          // in ".cmake" are copied into the same relative path under the cached directory.
          File[] files = new File(tempDir, "CMakeFiles")
            .listFiles(it -> it.isDirectory() && it.getName().matches("\\d+\\.\\d+.*"));

          assertTrue("CMake checks dir not found in " + tempDir, files != null && files.length > 0);
          final File checksDir = files[0];
          FileUtil.copyDir(checksDir, new File(cachedDir, "CMakeFiles/" + checksDir.getName()),
                           each -> each.getName().endsWith(".cmake"));

          // CMakeCache.txt from the scratch run is read as UTF-8 and turned into a script that
          // CMake can preload with -C.
          CMakeCacheFile cacheFile = new CMakeCacheFile(new File(tempDir, "CMakeCache.txt"), "UTF-8");

          final StringBuilder cacheScriptText = new StringBuilder();
          // Each remaining entry becomes a set(... CACHE type "description") line. The value goes
          // in a [==[ ]==] bracket argument so it is kept verbatim. UNINITIALIZED and STATIC
          // entries, CMAKE_HOME_DIRECTORY and the "-ADVANCED" markers are skipped.
          for (CMakeVariable eachVar : cacheFile.getVariables()) {
            final CMakeVariable.Type type = eachVar.getType();
            if (type != CMakeVariable.Type.UNINITIALIZED && type != CMakeVariable.Type.STATIC && !eachVar.getName().equals("CMAKE_HOME_DIRECTORY") &&
                !eachVar.getName().endsWith("-ADVANCED")) {
              cacheScriptText.append(
                "set(" + eachVar.getName() + " [==[" + StringUtil.notNullize(eachVar.getValue()) +
                "]==] CACHE " + type + " \"" + StringUtil.notNullize(eachVar.getDescription()) + "\")\n");
              // An advanced marker with value "1" becomes a mark_as_advanced call. For example,
              // CMAKE_CXX_COMPILER=/usr/bin/g++ with CMAKE_CXX_COMPILER-ADVANCED=1 gives
              // set(CMAKE_CXX_COMPILER [==[/usr/bin/g++]==] CACHE FILEPATH "...") followed by
              // mark_as_advanced(CMAKE_CXX_COMPILER).
              final CMakeVariable advMarker = cacheFile.getVariable(eachVar.getName() + "-ADVANCED");
              if (advMarker != null && advMarker.getValue() != null && advMarker.getValue().equals("1")) {
                cacheScriptText.append("mark_as_advanced(" + eachVar.getName() + ")\n");
              }
            }
          }

          FileUtil.writeToFile(new File(cachedDir, cacheFileName), cacheScriptText.toString());
          // Publishing the directory marks the future done, so threads waiting on this key's lock
          // will reuse it instead of generating again.
          cachedDirResult.set(cachedDir);
        }
        catch (Throwable e) {
          // The future must be completed even on failure, or later callers would regenerate or
          // wait; null makes them skip the cache. The partly filled cached directory is removed,
          // and only the current caller sees the exception.
          cachedDirResult.set(null);
          if (cachedDir != null) {
            FileUtil.delete(cachedDir);
          }

          throw new RuntimeException("Cannot generate a CMake cache project. ", e);
        }
        finally {
          if(tempDir != null) {
            FileUtil.delete(tempDir);
          }
        }
      }
    }

    try {
      // must be joined outside synchronized block
      File cachedDir = cachedDirResult.get(1, TimeUnit.MILLISECONDS);
      if(cachedDir == null) return null;

      printLog.accept("Using");

      // The whole cached CMakeFiles tree is copied into this project's generation directory, so
      // CMake finds its compiler checks already done. The script path is returned for the -C
      // option.
      FileUtil.copyDir(new File(cachedDir, "CMakeFiles"), new File(parameters.getGenerationDir(), "CMakeFiles"));
      File cacheScriptFile = new File(cachedDir, cacheFileName);
      UsefulTestCase.assertExists(cacheScriptFile);
      return cacheScriptFile;
    }
    catch (Throwable e) {
      throw new RuntimeException("Cannot copy the CMake cache project. ", e);
    }
  }

  public void initProject(@NotNull final String relativeProjectPath, final List<String> configsToGenerate) throws Exception {
    // Each name becomes a new Profile, replacing any profiles the project would otherwise have.
    initProject(relativeProjectPath, getSettingsConfigurator(configsToGenerate));
  }

  @NotNull
  public Consumer<CMakeSettings> getSettingsConfigurator(List<String> configsToGenerate) {
    // setProfiles replaces the whole profile list and runs inside a write action that this call
    // waits for.
    Consumer<CMakeSettings> consumer =
      (settings) -> WriteAction.runAndWait(
        () -> settings.setProfiles(ContainerUtil.map(configsToGenerate, (each) -> new CMakeSettings.Profile(each))));
    return consumer;
  }

  public void initProject(@NotNull final String relativeProjectPath, final CMakeSettings.Profile profile) throws Exception {
    initProject(relativeProjectPath, (settings) -> settings.setProfiles(Collections.singletonList(profile)));
  }

  public void initProject(@NotNull final String relativeProjectPath, @NotNull String compiler) throws Exception {
    // The same compiler path is used for both C and C++.
    initProject(relativeProjectPath, (settings) -> updateCMakeSettingsConfig(settings, compiler));
  }

  public void initOrUpdateProjectWithCompiler(@NotNull final String relativeProjectPath, @NotNull String compiler) throws Exception {
    initOrUpdateProjectWithCompilerAndProfiles(relativeProjectPath, compiler, null);
  }

  /**
   * Ensure that the project is open and set the specified compiler.
   *
   * @param relativeProjectPath path to the project in the test data folder
   * @param compiler The path to the C++ compiler to set in CMake settings.
   * @param profiles list of profile names to set in CMake settings, or null to keep the current ones.
   */
  public void initOrUpdateProjectWithCompilerAndProfiles(
    @NotNull final String relativeProjectPath,
    @NotNull String compiler,
    @Nullable List<String> profiles
  ) throws Exception {
    // Profiles are replaced first because updateCMakeSettingsConfig then rewrites the generation
    // options of whatever profiles exist. The compiler therefore lands on the newly set profiles
    // too. With null profiles only the existing ones are updated.
    Consumer<CMakeSettings> configurator = (settings) -> WriteAction.runAndWait(() -> {
      if(profiles != null) {
        getSettingsConfigurator(profiles).accept(settings);
      }
      updateCMakeSettingsConfig(settings, compiler);
    });

    // An already open project is reconfigured in place and reloaded. Otherwise the configurator is
    // stored and takes effect when the project is opened.
    if (isProjectInitialized()) {
      configurator.accept(getCMakeSettings());
      waitForReloads();
    }
    else {
      initProject(relativeProjectPath, configurator);
    }

    IndexingTestUtil.waitUntilIndexesAreReady(getProject());
  }

  public void initProject(@NotNull final String relativeProjectPath, @Nullable Consumer<CMakeSettings> configurator) throws Exception {
    // Stored as a static test setting in CMakeWorkspace before the project is opened;
    // projectChangedSomehow reads it back, and tearDown's clearTestSettings runs at the end of
    // each test. A null configurator stands for default settings.
    CMakeWorkspace.setSettingsConfiguratorInTests(configurator);
    initProject(new CidrTestProjectDescription(relativeProjectPath, (String)null, true));
  }

  @Override
  protected boolean projectChangedSomehow(@NotNull Project project) {
    Consumer<CMakeSettings> configurator = CMakeWorkspace.getSettingsConfiguratorInTests();
    final CMakeSettings.State expectedSettingsState;
    if (configurator != null) {
      CMakeSettings currentSettings = new CMakeSettings(project);
      configurator.accept(currentSettings);
      expectedSettingsState = currentSettings.getCMakeState();
    }
    else {
      expectedSettingsState = new CMakeSettings(project).getCMakeState();
    }
    final CMakeSettings.State currentSettingsState = CMakeSettings.getInstance(project).getCMakeState();
    if (!expectedSettingsState.equalsLocation(currentSettingsState)) {
      return true;
    }
    return super.projectChangedSomehow(project);
  }

  @Override
  public void setUp(@NotNull String testClassFQN, @NotNull String testName) throws Exception {
    super.setUp(testClassFQN, testName);

    // Every test starts with the shared compiler-check cache enabled; a test can call
    // useCMakeProjectsCache(false) afterwards to generate normally.
    useCMakeProjectsCache(true);
  }

  public void useCMakeProjectsCache(boolean cache) {
    if(cache) {
      // The hook is global to CMakeWorkspace, so each generation's parameters pass through
      // prepareCMakeProjectCache until it is reset with null.
      CMakeWorkspace.setGenerationParametersConfigurator((parameters) -> prepareCMakeProjectCache(parameters));
    }
    else {
      CMakeWorkspace.setGenerationParametersConfigurator(null);
    }
  }

  @Override
  public void tearDown() throws Exception {
    try {
      // Restores the default open behaviour and the static CMake test settings for the next test;
      // the finally block ensures super.tearDown runs even if clearing throws.
      myReloadOnProjectInit = true;
      CMakeWorkspace.clearTestSettings();
    }
    finally {
      super.tearDown();
    }
  }

  public void setDontReloadOnProjectInit() {
    myReloadOnProjectInit = false;
  }

  public void setReloadOnProjectInit() {
    myReloadOnProjectInit = true;
  }

  @NotNull
  @Override
  protected Project doOpenProject(@NotNull VirtualFile projectDir, boolean isInitProject) {
    // The caller's skip flag is saved so the temporary suppression below can be undone, and so the
    // later steps can tell whether a reload is expected at all.
    final boolean oldSkipReload = CMakeWorkspace.getSkipReloadOnProjectOpenInTests();
    LOG.debug("Opening CMake project " + projectDir.getName() + ", isInit = " + isInitProject +
              ", current thread = " + Thread.currentThread());


    // Suppress the automatic reload on open; the initial reload is then triggered explicitly
    final boolean makeSkipAutoReload = isInitProject && !CidrTestUtils.hasRadler();
    // Only an initial open without Radler suppresses the reload here. Reopening an existing
    // project keeps the automatic reload and only waits for it below.
    if(makeSkipAutoReload) {
      CMakeWorkspace.setSkipReloadOnProjectOpenInTests(true);
    }

    final Project project;
    try {
      // openProjectOptions is inherited from the base fixture.
      project = ProjectUtil.openOrImport(projectDir.toNioPath(), openProjectOptions);

      assertNotNull("Project was not opened for " + projectDir, project);

      if (!CidrTestUtils.hasRadler()) {
        StartupActivityTestUtil.waitForProjectActivitiesToComplete(project);
      }
    }
    finally {
      // Restored right after opening so the temporary flag cannot leak into later opens, even if
      // opening throws.
      if(makeSkipAutoReload) {
        CMakeWorkspace.setSkipReloadOnProjectOpenInTests(oldSkipReload);
      }
    }

    // Looked up at the project root only; a project without it gets no CMake waits at all.
    myCMakeListsFile = projectDir.findFileByRelativePath("CMakeLists.txt");

    if (!myReloadOnProjectInit || myCMakeListsFile == null) {
      return project;
    }

    waitForCMakeToInitialize(project);

    // Traced cases: an initial open without Radler and with the flag previously off suppresses,
    // reloads here, then waits. A reopen reloads on its own and is only waited on. With the flag
    // already on, as in openProjectWithoutReloadingCMake, neither a reload nor a wait happens.
    if (makeSkipAutoReload && !oldSkipReload) {
      LOG.debug("Initial reload");
      reload(project);
    }

    if (!oldSkipReload) {
      try {
        waitForReloads(project);
      } catch (TimeoutException e) {
        // Turned into an AssertionError so a hung reload fails the test instead of surfacing as a
        // checked exception.
        throw new AssertionError("CMake project reload timed-out", e);
      }
    }

    return project;
  }

  public void openProjectWithoutReloadingCMake() throws Exception {
    // doOpenProject sees the flag already set, so it neither reloads nor waits. The finally block
    // resets the flag to false, not to its previous value.
    CMakeWorkspace.setSkipReloadOnProjectOpenInTests(true);
    try {
      openProject();
    }
    finally {
      CMakeWorkspace.setSkipReloadOnProjectOpenInTests(false);
    }
  }

  @Override
  protected void checkCPPProjectOpenedCorrectly() {
    // Called with no matchers, so each output tab must contain zero error messages, unless the
    // workspace is uninitialized or the toolchain is Docker.
    assertErrors();
  }

  public static void checkCPPProjectOpenedCorrectly(@NotNull Project project) {
    assertErrors(project);
  }

  @Override
  protected void addProjectCleanUpRunnables(List<ThrowableRunnable<Throwable>> result) {
    // Watcher shutdown is added before the base cleanup runnables and cache-directory deletion
    // after them, so the watcher stops before project cleanup and the directory is removed last.
    result.add(() -> {
      CPPLog.LOG.debug("Cleaning test project. Shutting down CMakeWorkspaceWatcher");
      getCMakeWorkspace().shutdownWatcher();
    });

    super.addProjectCleanUpRunnables(result);

    result.add(() -> {
      // The unchecked getter can return null when no project was opened, in which case there is no
      // cache directory to remove.
      Project project = this.getProjectUnchecked();
      if (project != null) {
        File dir = CMakeWorkspace.getProjectCacheDir(project).toFile();
        if (!FileUtil.delete(dir)) {
          CPPLog.LOG.warn("Cannot delete CMake cache directory: " + dir);
        }

        // Refreshes the VFS for the deleted directory so no stale virtual files remain for it.
        LocalFileSystem.getInstance().refreshIoFiles(Collections.singletonList(dir));
      }
    });
  }

  @Override
  @NotNull
  public CMakeWorkspace getCidrWorkspace() {
    return getCMakeWorkspace();
  }

  public OCWorkspace.@NotNull ModifiableModel getWorkspaceModifiableModel(boolean clear) {
    // The model is requested under the name "CMake"; clear is passed through unchanged.
    return getWorkspace().getModifiableModel("CMake", clear);
  }

  @NotNull
  public CMakeWorkspace getCMakeWorkspace() {
    return getCMakeWorkspace(getProject());
  }

  @NotNull
  public CMakeWorkspace getCMakeWorkspace(@NotNull Project project) {
    final CMakeWorkspace workspace = CMakeWorkspace.getInstance(project);
    return workspace;
  }

  public CMakeSettings getCMakeSettings() {
    return getCMakeWorkspace().getSettings();
  }

  public void updateCMakeSettingsConfig(Function<CMakeSettings.Profile, CMakeSettings.Profile> converter) {
    final CMakeSettings settings = getCMakeSettings();
    updateCMakeSettingsConfig(settings, converter);
  }

  public void updateCMakeSettingsConfig(CMakeSettings settings, Function<CMakeSettings.Profile, CMakeSettings.Profile> converter) {
    // Each profile is mapped through the converter and the result replaces the list inside a
    // waited-on write action. A reload wait follows only for an initialized, opened project and
    // when the current thread has no read access. A reload timeout is rethrown unchecked.
    WriteAction.runAndWait(() -> settings.setProfiles(ContainerUtil.map(settings.getProfiles(), converter)));
    try {
      if (isProjectInitialized() && isProjectOpened() && !ApplicationManager.getApplication().isReadAccessAllowed()) {
        waitForReloads();
      }
    }
    catch (TimeoutException e) {
      throw new RuntimeException(e);
    }
  }


  public void updateCMakeSettingsConfig(CMakeSettings settings, @NotNull String compilerPath) {
    updateCMakeSettingsConfig(settings, compilerPath, compilerPath);
  }

  public void updateCMakeSettingsConfig(CMakeSettings settings, @Nullable String cCompilerPath, @Nullable String cppCompilerPath) {
    // Null paths stay null and drop their -D option; the C++ path alone decides whether clang-cl
    // bitness flags are added.
    final String canonicalC = FileUtil.toCanonicalPath(cCompilerPath);
    final String canonicalCpp = FileUtil.toCanonicalPath(cppCompilerPath);

    String cFlags = null;
    String cxxFlags = null;
    if (canonicalCpp != null && (canonicalCpp.endsWith("clang-cl.exe") || canonicalCpp.endsWith("clang-cl"))) {
      // For clang-cl, the architecture from the test toolchain's MSVC options picks a bitness
      // flag, applied to both C and C++ flags; a null flag adds nothing.
      final MSVC.Arch arch = MSVC.getOptions(CPPTestUtil.getTestCPPEnvironment().getToolchain().getToolSetOptions()).component1();
      final String clangClBitnessFlag = MSVC.getClangClBitnessFlag(arch);
      if (clangClBitnessFlag != null) {
        cFlags = "-DCMAKE_C_FLAGS=" + clangClBitnessFlag;
        cxxFlags = "-DCMAKE_CXX_FLAGS=" + clangClBitnessFlag;
      }
    }

    final String finalCFlags = cFlags;
    final String finalCxxFlags = cxxFlags;
    // Example: compilerPath "/usr/bin/clang++" gives -DCMAKE_CXX_COMPILER="<env path>"
    // -DCMAKE_C_COMPILER="<env path>" followed by two trailing spaces from the empty flag parts.
    // Paths are converted to the toolchain environment's view.
    updateCMakeSettingsConfig(settings, (profile -> profile.withGenerationOptions(
        (canonicalCpp == null ? "" : "-DCMAKE_CXX_COMPILER=\"" + CPPTestUtil.getTestCPPEnvironment().toEnvPath(canonicalCpp) + "\"") + " " +
        (canonicalC == null ? "" : "-DCMAKE_C_COMPILER=\"" + CPPTestUtil.getTestCPPEnvironment().toEnvPath(canonicalC) + "\"") + " " +
        (finalCFlags == null ? "" : finalCFlags) + " " +
        (finalCxxFlags == null ? "" : finalCxxFlags)
      )));
  }

  @Nullable
  public CMakeModel getModel() {
    return getCMakeWorkspace().getModel();
  }

  public void reload(@NotNull Project project) {
    // Initialization is awaited first so the reload is scheduled on a ready workspace, then the
    // call blocks until reloads finish. A timeout becomes an unchecked exception.
    waitForCMakeToInitialize(project);
    getCMakeWorkspace(project).scheduleReload(true);
    try {
      waitForReloads(project);
    }
    catch (TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  public void reload() {
    reload(getProject());
  }

  public void waitForReloads() throws TimeoutException {
    waitForReloads(getProject());
  }

  public void waitForReloads(@NotNull Project project) throws TimeoutException {
    // Allow pending EDT events to be processed
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> PlatformTestUtil.dispatchAllEventsInIdeEventQueue());

    // Both VFS helpers act on the fixture's own project, not on the argument, and do nothing when
    // it is not opened.
    waitForVfsPropagation();
    getCMakeWorkspace(project).waitForReloadsToFinish(myCMakeReloadTimeoutMs);
    waitForVfsRefresh();
  }

  public void waitForCMakeToInitialize() {
    waitForCMakeToInitialize(getProject());
  }

  public void runAndWaitForReloadScheduled(@NotNull Runnable runnable) {
    // The subscription is made before the runnable runs, so a reload scheduled synchronously
    // inside it still releases a permit. The subscription lives until the test root disposable is
    // disposed.
    final Semaphore reloadScheduledSemaphore = new Semaphore(0);
    getProject().getMessageBus().connect(getTestRootDisposable()).subscribe(CMakeWorkspaceListener.TOPIC, new CMakeWorkspaceListener() {
      @Override
      public void reloadingScheduled() {
        reloadScheduledSemaphore.release();
      }
    });

    runnable.run();

    try {
      // A single reloadingScheduled event within one minute suffices; later events only add unused
      // permits.
      assertTrue("timeout", reloadScheduledSemaphore.tryAcquire(1, TimeUnit.MINUTES));
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public void waitForCMakeToInitialize(@NotNull Project project) {
    LOG.debug("Waiting for CMakeWorkspace and CMakeWorkspaceWatcher to initialize");
    // The listener is registered before the current state is checked. Initialization finishing
    // either before or after registration completes the future, and a second complete is ignored.
    CompletableFuture<Boolean> initialized = new CompletableFuture<>();
    project.getMessageBus()
           .connect(getTestRootDisposable())
           .subscribe(CidrWorkspaceListener.TOPIC, new CidrWorkspaceListener() {
             @Override
             public void initialized(@NotNull CidrWorkspace workspace) {
               UsefulTestCase.assertInstanceOf(workspace, CMakeWorkspace.class);

               // The workspace initialized event also requires the watcher to be ready, otherwise
               // the listener fails its assertion.
               Assert.assertTrue(
                 "CMakeWorkspaceWatcher is not initialized, but CMakeWorkspace is",
                 ((CMakeWorkspace)workspace).isWatcherInitialized()
               );
               initialized.complete(true);
             }
           });

    CMakeWorkspace workspace = getCMakeWorkspace(project);
    if (workspace.isInitialized() && workspace.isWatcherInitialized()) {
      initialized.complete(true);
    }

    try {
      // On the EDT, events are pumped while waiting, since blocking there could stall work that
      // initialization needs. Other threads just block on the future.
      if (ApplicationManager.getApplication().isDispatchThread()) {
        CidrTestCaseBase.waitAndDispatchEvents(initialized, CMAKE_WORKSPACE_INITIALIZATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      }
      else {
        initialized.get(CMAKE_WORKSPACE_INITIALIZATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      }
    }
    catch (ExecutionException | InterruptedException | TimeoutException e) {
      // A thread dump is published before failing so the stuck initialization can be examined; its
      // path is put into the message.
      Path dumpPath = CidrTestUtils.publishThreadDump(myCurrentTestName);
      throw new RuntimeException("CMakeWorkspace wasn't initialized in time. See thread dump at " + dumpPath, e);
    }
  }

  private void waitForVfsRefresh() {
    if (!isProjectOpened()) {
      return;
    }
    CMakeTestVfsRefreshService.getInstance(getProject()).waitForVfsRefresh();
  }

  private void waitForVfsPropagation() {
    if (!isProjectOpened()) {
      return;
    }
    CMakeTestVfsRefreshService.getInstance(getProject()).waitForVfsChangesPropagation();
  }

  @NotNull
  public VirtualFile getCMakeListsFile() {
    // Null when the opened project's root has no CMakeLists.txt.
    return myCMakeListsFile;
  }

  @NotNull
  public static String[] getMissingFilesInTargetCMakeErrors(String missingFileName) {
    // Gives the substrings expected for a target whose only source is missing. CMake 3.11 and
    // newer report "No SOURCES given to target"; older versions report linker-language errors
    // instead.
    if (CPPTestUtil.getTestCMakeParsedVersion().isOrGreaterThan(3, 11)) {
      return new String[]{missingFileName, "No SOURCES given to target"};
    }
    else {
      return new String[]{missingFileName, "CMake can not determine linker language for target", "Cannot determine link language for target"};
    }
  }

  private static void assertErrors(Project project, String... matches) {
    // The filter keeps only error-level messages; with no matchers this asserts that each tab has
    // none.
    doAssertHasMessages(project, null, Arrays.asList(matches), false, m -> m.getLevel().isError());
  }

  public void assertErrors(String... matches) {
    assertErrors(getProject(), matches);
  }

  public void assertErrorsInConfiguration(String config, String ... matches) {
    doAssertHasMessages(getProject(), config, Arrays.asList(matches), false, m -> m.getLevel().isError());
  }

  public void assertMessages(String ... matches) {
    doAssertHasMessages(getProject(), null, Arrays.asList(matches), false, Conditions.alwaysTrue());
  }

  public void assertMessagesRegexp(String ... matches) {
    doAssertHasMessages(getProject(), null, Arrays.asList(matches), true, Conditions.alwaysTrue());
  }

  public void assertMessagesRegexpInConfiguration(String configuration, String ... matches) {
    doAssertHasMessages(getProject(), configuration, Arrays.asList(matches), true, Conditions.alwaysTrue());
  }

  public void assertWarnings(String ... matches) {
    doAssertHasMessages(getProject(), null, Arrays.asList(matches), false, m -> m.getLevel().isWarning());
  }

  /**
   * Returns without checking when the workspace is uninitialized or the toolchain is Docker.
   * Otherwise at least one tab must exist. Each checked tab, every tab or only the named one, must
   * hold exactly as many filtered messages as matchers. The i-th matcher must occur in the i-th
   * message, by substring or by a DOTALL regex find. For example, matchers ["foo"] pass against
   * ["foo bar\n"] but fail against two messages.
   */
  private static <V> void doAssertHasMessages(Project project, String configNameOrNull, List<String> allMatchers, boolean regexp, Condition<CMakeMessage> filter) {
    if(!CMakeWorkspace.getInstance(project).isInitialized()) {
      return;
    }
    if (CPPTestUtil.getTestToolSet().isDocker()) {
      LOG.warn("messages are not asserted for docker toolchain as cmake output parser does not work with async stdout/stderr");
      return;
    }

    LinkedHashMap<String, List<String>> tabsWithErrors = new LinkedHashMap<>();
    // Messages are collected on the EDT under a write-intent read action, filling a local map that
    // the assertions below read afterwards.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      WriteIntentReadAction.run(() -> collectErrors(CMakeWorkspace.getInstance(project).getConsole().getMessages(), tabsWithErrors, filter));
    });

    assertFalse("No output tabs", tabsWithErrors.isEmpty());
    for (String tabName : configNameOrNull == null ? tabsWithErrors.keySet() : Collections.singleton(configNameOrNull)) {
      List<String> errors = tabsWithErrors.get(tabName);
      String formattedErrors = UsefulTestCase.toString(errors);
      assertEquals(formattedErrors, allMatchers.size(), errors.size());

      String formattedMatchers = UsefulTestCase.toString(allMatchers);
      for (int i = 0; i < allMatchers.size(); i++) {
        String eachMatcher = allMatchers.get(i);
        String eachError = errors.get(i);
        if (regexp) {
          assertTrue(
            "Expected messages in tab " + tabName + ": \n" + formattedMatchers + "\n\nActual:\n" + formattedErrors,
            Pattern.compile(eachMatcher, Pattern.DOTALL).matcher(eachError).find()
          );
        }
        else {
          assertTrue(
            "Expected messages in tab " + tabName + ": \n" + formattedMatchers + "\n\nActual:\n" + formattedErrors,
            eachError.contains(eachMatcher)
          );
        }
      }
    }
  }

  private static void collectErrors(
    CMakeData<List<CMakeMessage>> messages,
    LinkedHashMap<String, List<String>> tabsWithErrorsResult,
    Condition<CMakeMessage> filter
  ) {
    for (Map.Entry<String, List<CMakeMessage>> eachTab : messages.getAll().entrySet()) {
      ArrayList<String> filteredMessages = new ArrayList<>();
      for (CMakeMessage eachMessage : eachTab.getValue()) {
        if (filter.value(eachMessage)) {
          // Each message is stored as its text followed by "\n". Every tab gets an entry even when
          // nothing passes the filter, so zero-matcher checks compare against size 0.
          filteredMessages.add(StringUtil.join(new String[]{eachMessage.getText(), "\n"}));
        }
      }
      // LinkedHashMap keeps the console's tab order, so failures are reported in that order.
      tabsWithErrorsResult.put(eachTab.getKey(), filteredMessages);
    }
  }

  @Nullable
  public CMakeTarget findModelTarget(@NotNull String name) {
    // Linear scan over the current model targets; returns the first exact name match or null.
    for (CMakeTarget each : getModelTargets()) {
      if (each.getName().equals(name)) {
        return each;
      }
    }
    return null;
  }

  @NotNull
  public List<CMakeTarget> getModelTargets() {
    return getCMakeWorkspace().getModelTargets();
  }

  public void assertModelTargets(String ... expectedNames) {
    assertModelTargets(Arrays.asList(expectedNames));
  }

  public void assertModelTargets(List<String> expectedNames) {
    // Order-insensitive comparison of target names with the expected list.
    UsefulTestCase.assertSameElements(ContainerUtil.map(getModelTargets(), target -> target.getName()), expectedNames);
  }

  @NotNull
  public File getModelGenerationDir(@NotNull String configName) {
    return getModelConfigurationData(configName).getGenerationDir();
  }

  @SuppressWarnings("OptionalGetWithoutIsPresent")
  @NotNull
  public CMakeModelConfigurationData getModelConfigurationData(@NotNull String configName) {
    // Takes the first configuration data with that name; Optional.get throws
    // NoSuchElementException when none exists.
    return getCMakeWorkspace().getModelConfigurationData().stream()
      .filter(it -> it.getConfigName().equals(configName))
      .findFirst()
      .get();
  }

  public String buildConfiguration(String targetName) throws Exception {
    // Defaults to the "Debug" configuration.
    return buildConfiguration(targetName, "Debug");
  }

  public String buildConfiguration(String targetName, String configurationName) throws Exception {
    return buildConfiguration(CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, configurationName));
  }

  public String buildConfiguration(CMakeAppRunConfiguration.BuildAndRunConfigurations configurations) throws Exception {
    return CPPRunConfigurationUtil.buildConfiguration(getProject(), getTestRootDisposable(), configurations, false);
  }

  public void cleanConfiguration(String targetName) throws Exception {
    // Uses the "Debug" configuration, like the one-argument build.
    CPPRunConfigurationUtil.cleanConfiguration(getProject(), getTestRootDisposable(), CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, "Debug"));
  }

  public void cleanConfiguration(String targetName, String configurationName) throws Exception {
    CPPRunConfigurationUtil.cleanConfiguration(getProject(), getTestRootDisposable(), CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, configurationName));
  }

  public Pair<Boolean, String>  installConfiguration(String targetName, String configurationName) throws Exception{
    CMakeAppRunConfiguration.BuildAndRunConfigurations configurations = CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, configurationName);
    return installConfiguration(configurations.buildConfiguration);
  }

  public void compileFile(String targetName, String configurationName, String makeTargetName, boolean allowFail) throws Exception {
    CMakeAppRunConfiguration.BuildAndRunConfigurations configurations = CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, configurationName);
    // A single make target is compiled through the shared executor; allowFail is passed to
    // doExecuteConfig.
    doExecuteConfig(allowFail, null, listener -> CoroutineHelperKt.wrap(() -> CMakeBuild.compileFile(getProject(), configurations, makeTargetName, null, null, listener)));
  }

  public void compileFile(String targetName, String configurationName, VirtualFile file, boolean allowFail) throws Exception {
    CMakeAppRunConfiguration.BuildAndRunConfigurations configurations = CPPRunConfigurationUtil.getBuildConfiguration(getProject(), targetName, configurationName);
    // Compiles one source file, passing the same file as both file arguments and naming the task
    // after it.
    doExecuteConfig(allowFail, null, listener -> CoroutineHelperKt.compileSingleFile(getProject(), file, file, configurations, "compile " + file.getName(), listener, new ProjectTaskContext()));
  }

  @Override
  protected ExecutionResult<CidrBuildResult> doBuildOrCleanConfig(@NotNull CMakeAppRunConfiguration.BuildAndRunConfigurations config, boolean build, @Nullable ProcessListener listener) {
    // The flag selects build or clean; both are wrapped the same way and report to the given
    // listener.
    return build ? CoroutineHelperKt.wrap(() -> CMakeBuild.build(getProject(), config, listener)) : CoroutineHelperKt.wrap(() -> CMakeBuild.clean(getProject(), config, listener));
  }

  @Override
  public CMakeAppRunConfiguration.BuildAndRunConfigurations getBuildConfiguration(@NotNull CidrRunConfiguration runConfiguration, @Nullable ExecutionTarget target) {
    // Only CMake run configurations are accepted; their build pair is looked up by the profile
    // name the test stored on them.
    assertTrue(
      "Problem with Run Configuration type in " + getProject().getBasePath() + ", not instance of CMakeAppRunConfiguration: " + runConfiguration.getClass().getName(),
      runConfiguration instanceof CMakeAppRunConfiguration
    );

    String profileName = CMakeProjectFixture.getTestProfileNameFor(runConfiguration);

    return ((CMakeAppRunConfiguration)runConfiguration).getBuildAndRunConfigurations(profileName);
  }

  @NotNull
  public static String getTestProfileNameFor(@NotNull CidrRunConfiguration runConfiguration) {
    // The configuration name doubles as the CMake profile name and must be set when the run
    // configuration is created.
    String profileName = runConfiguration.getTargetAndConfigurationData().configurationName;
    assertNotNull("Profile name was not specified when run configuration was created for the test", profileName);
    return profileName;
  }

  public CMakeAppRunConfiguration.BuildAndRunConfigurations createBuildConfiguration(@Nullable String target, @Nullable String configurationName) throws Exception {
    return getBuildConfiguration(CPPRunConfigurationUtil.createCMakeRunConfiguration(getProject(), target, configurationName));
  }

  public static void convertFileToDefaultCharset(File sourceFile) throws IOException {
    // Reads the file as UTF-8 and rewrites it in the platform default charset; when the default is
    // UTF-8 the content is unchanged.
    String sourceText = FileUtil.loadFile(sourceFile, StandardCharsets.UTF_8);
    FileUtil.writeToFile(sourceFile, sourceText.getBytes(Charset.defaultCharset()));
  }


  @Override
  protected String getConfigBuildId(@NotNull CMakeAppRunConfiguration.BuildAndRunConfigurations config) {
    // Example: a build configuration "Debug" for target "app" in project "demo" gives
    // "Debug|<product>|app|demo". The run configuration's id is appended with no separator, then
    // "|" and the run executable when present.
    final Function<CMakeConfiguration, String> configurationId = (configuration) -> configuration.getName() + "|" + configuration.getProductFile() + "|" +
                                                                                   configuration.getTarget().getName() + "|" + configuration.getTarget().getProjectName();
    StringBuilder id = new StringBuilder();
    id.append(configurationId.fun(config.buildConfiguration));
    if (config.runConfiguration != null) id.append(configurationId.fun(config.runConfiguration));
    if (config.runExecutable != null) id.append("|").append(config.runExecutable);
    return id.toString();
  }

  @NotNull
  @Override
  public String getProjectName() {
    // The model is null until CMake has loaded, so the name falls back to super until then.
    final CMakeModel model = getModel();
    return model == null ? super.getProjectName() : model.getProjectName();
  }

  public void assertCMakeDependencyFiles(String... expected) {
    // Preset files are left out of the dependency files before they are compared with the expected
    // ones; this requires a loaded model.
    List<File> deps = ContainerUtil.filter(getModel().getCMakeDependencyFiles(), l -> !ParseKt.isPresetFile(l));
    assertIOFiles(deps, expected);
  }
}
