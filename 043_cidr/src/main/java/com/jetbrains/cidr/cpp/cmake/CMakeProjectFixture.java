/*
 * Test fixture that opens CMake projects, configures their CMake settings profiles, drives CMake
 * reloads, builds, cleans and installs targets, and checks the messages CMake reported per console
 * tab. Project setup registers a settings configurator with CMakeWorkspace before the inherited
 * initProject runs, and setUp installs a generation-parameters hook that adds a -C preload script.
 * The hook's script and CMakeFiles checks come from a JVM-wide cache built once per compiler pair.
 * Settings changed after opening are applied under a write action and followed by waitForReloads,
 * and tearDown clears the workspace test settings the fixture registered.
 */
package com.jetbrains.cidr.cpp.cmake;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.process.ProcessListener;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.CidrTestProjectDescription;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.CPPProjectFixture;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator;
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage;
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel;
import com.jetbrains.cidr.cpp.cmake.model.CMakeModelConfigurationData;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.model.CMakeVariable;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration.BuildAndRunConfigurations;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfigurationType;
import com.jetbrains.cidr.cpp.execution.CMakeBuildConfigurationHelper;
import com.jetbrains.cidr.cpp.execution.build.CMakeBuild;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.BuildTargetData;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.ExecutableData;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;

import icons.CLionIcons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeProjectFixture extends CPPProjectFixture<CMakeAppRunConfiguration.BuildAndRunConfigurations> {
  /**
   * Five minutes (5 * 60 * 1000 = 300000 ms), the bound passed to waitForReloadsToFinish by
   * waitForReloads and reload.
   */
  private static final int CMAKE_RELOAD_TIMEOUT_MS = 5 * 60 * 1000;
  /**
   * Set by doOpenProject to the CMakeLists.txt found at the project root; findFileByRelativePath
   * gives null if the project has no such file.
   */
  private VirtualFile myCMakeListsFile;

  static {
    // Runs once when the class loads, registering the CLionIcons class with CidrCodeInsightFixture
    // before any fixture instance exists.
    CidrCodeInsightFixture.addIconsClass(CLionIcons.class);
  }

  public CMakeProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    super(testDataFixture);
  }

  @Override
  public void collectAllowedRoots(@NotNull List<? super String> roots) {
    super.collectAllowedRoots(roots);
    // The per-workspace CMake cache directory lies outside the project, so it is added to the
    // roots tests may touch.
    roots.add(CMakeWorkspace.getBaseCacheDir().toString());
  }

  @NotNull
  public static CMakeGenerator.Parameters prepareCMakeProjectCache(@NotNull CMakeGenerator.Parameters parameters) {
    // When the generator uses the CMake API the parameters come back unchanged and no cache script
    // is prepared.
    if (CMakeGenerator.shouldUseAPI(parameters)) {
      return parameters;
    }
    List<String> options = new ArrayList<>(parameters.additionalOptions);
    // An option list that already holds a literal "-C" element keeps its own preload script.
    // Otherwise the cached script is added as "-C <path>", with the path converted by the test
    // environment's toEnvPath.
    if (!options.contains("-C")) {
      File cacheScript = createAndCopyCMakeProjectCache(parameters.generationDir, parameters.additionalOptions);
      if (cacheScript != null) {
        options.add("-C");
        options.add(CPPTestCase.getTestCPPEnvironment().toEnvPath(cacheScript.getPath()));
      }
    }
    // A new Parameters object carries every original field and only swaps in the extended option
    // list, leaving the caller's list untouched.
    return new CMakeGenerator.Parameters(
      parameters.profileId, parameters.profileName, parameters.buildType, parameters.generationDir,
      options, parameters.passSystemEnvironment, parameters.additionalEnvironment, parameters.listener, parameters.environment
    );
  }

  @Nullable
  public static File createAndCopyCMakeProjectCache(@NotNull File destination, List<String> cmakeOptions) {
    String cacheFileName = "cache_script.txt";
    // Finds the first option that starts with the name, with or without -D, and strips a leading
    // -D. For example "-DCMAKE_CXX_COMPILER=/usr/bin/g++" gives "CMAKE_CXX_COMPILER=/usr/bin/g++",
    // which is later re-prefixed with -D for the cache-generating run. CMAKE_CXX_COMPILER does not
    // start with CMAKE_C_COMPILER, so the two lookups never pick the same option.
    Function<String, String> getCompilerOption = option -> {
      String result = ContainerUtil.find(
        cmakeOptions,
        it -> it.startsWith(option) || it.startsWith("-D" + option));
      if (result != null) {
        result = StringUtil.trimStart(result, "-D").trim();
      }
      return result;
    };
    String cCompiler = getCompilerOption.fun("CMAKE_C_COMPILER");
    String cxxCompiler = getCompilerOption.fun("CMAKE_CXX_COMPILER");
    // Cache key for the compiler pair. A missing compiler becomes the text "null", so options for
    // only the C++ compiler give "null:CMAKE_CXX_COMPILER=...", and no compiler options at all
    // give "null:null".
    String compilersKey = cCompiler + ":" + cxxCompiler;

    Consumer<String> printLog = action -> {
      if (cCompiler == null && cxxCompiler == null) {
        System.out.println(action + " CMake project cache for default compilers");
      } else {
        System.out.println(action + " CMake project cache for compilers:\n\t" +
                           StringUtil.notNullize(cCompiler, "CMAKE_C_COMPILER=<default>") +
                           "\n\t" +
                           StringUtil.notNullize(cxxCompiler, "CMAKE_CXX_COMPILER=<default>"));
      }
    };

    // computeIfAbsent hands every thread the same future for a key. Locking on that future lets
    // only one thread generate the cache while others wait, and later callers skip generation
    // because isDone is true.
    FutureResult<File> cachedDirResult = ourCMakeProjectCacheDirs.computeIfAbsent(compilersKey, key -> new FutureResult<>());
    synchronized (cachedDirResult) {
      if (!cachedDirResult.isDone()) {
        printLog.consume("Preparing");
        File tempDir = null;
        File cachedDir = null;
        try {
          File sysTempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
          tempDir = FileUtil.createTempDirectory(sysTempDir, "cmake_project_cache", "temp", true);
          // CMake configures an empty CMakeLists.txt in a scratch directory, so the run yields
          // only the compiler checks and cache entries, not any project's content.
          assertTrue(new File(tempDir, "CMakeLists.txt").createNewFile());

          // Run CMake gen
          List<String> cacheGenerationOption = new ArrayList<>();
          if (cCompiler != null) cacheGenerationOption.add("-D" + cCompiler);
          if (cxxCompiler != null) cacheGenerationOption.add("-D" + cxxCompiler);

          CMakeRunner.CMakeOutput output;
          // The emulated-error flag is saved, switched off so cache generation runs CMake for
          // real, and restored in finally even when generation throws.
          boolean errorInTests = CMakeRunner.getEmulateCMakeExecutionErrorInTests();
          try {
             CMakeRunner.setEmulateCMakeExecutionErrorInTests(false);
             output = CMakeGenerator.runCMakeGenerator(CPPTestCase.getTestCPPEnvironment(), tempDir, tempDir, cacheGenerationOption);
          } finally {
             CMakeRunner.setEmulateCMakeExecutionErrorInTests(errorInTests);
          }
          assertEquals("Non-zero exit code:\n" + output.getOutput().toString(), 0L, output.getExitCode());

          // Collect generated files
          cachedDir = FileUtil.createTempDirectory(sysTempDir, "cmake_project_cache", null, true);
          // Picks the check directory under CMakeFiles whose name starts with digits, a dot and
          // digits (for example "3.10.2"). Only its .cmake files are copied into the shared cached
          // directory.
          File[] files = new File(tempDir, "CMakeFiles").listFiles(it -> it.isDirectory() && it.getName().matches("\\d+\\.\\d+.*"));
          assertTrue("CMake checks dir not found in " + tempDir, files != null && files.length > 0);
          File checksDir = files[0];
          FileUtil.copyDir(checksDir, new File(cachedDir, "CMakeFiles/" + checksDir.getName()), each -> each.getName().endsWith(".cmake"));

          // Prepare cache variables
          CMakeCacheFile cacheFile = new CMakeCacheFile(new File(tempDir, "CMakeCache.txt"), "UTF-8");
          StringBuilder cacheScriptText = new StringBuilder();
          for (CMakeVariable eachVar : cacheFile.getVariables()) {
            // Rewrites each cache entry as a set(... CACHE ...) command, skipping UNINITIALIZED
            // and STATIC entries, CMAKE_HOME_DIRECTORY, and the -ADVANCED markers themselves. For
            // instance FOO of type STRING with value x and description d becomes set(FOO "x" CACHE
            // STRING "d"). If FOO-ADVANCED exists with value "1", a mark_as_advanced(FOO) line
            // follows.
            if (eachVar.getType() != CMakeVariable.Type.UNINITIALIZED &&
                eachVar.getType() != CMakeVariable.Type.STATIC &&
                !eachVar.getName().equals("CMAKE_HOME_DIRECTORY") &&
                !eachVar.getName().endsWith("-ADVANCED")) {
              cacheScriptText.append("set(" + eachVar.getName() + " " +
                                     "\"" + StringUtil.notNullize(eachVar.getValue()) + "\" " +
                                     "CACHE " + eachVar.getType() + " " +
                                     "\"" + StringUtil.notNullize(eachVar.getDescription()) + "\"" +
                                     ")\n");
              CMakeVariable advMarker = cacheFile.getVariable(eachVar.getName() + "-ADVANCED");
              if (advMarker != null && advMarker.getValue().equals("1")) {
                cacheScriptText.append("mark_as_advanced(" + eachVar.getName() + ")\n");
              }
            }
          }
          FileUtil.writeToFile(new File(cachedDir, cacheFileName), cacheScriptText.toString());
          // Completing the future publishes the directory to every caller using this compiler key,
          // including threads blocked on the lock.
          cachedDirResult.set(cachedDir);
        }
        catch (Throwable e) {
          // The future is still completed, with null, so waiting threads go on. Every later call
          // for this key then returns null and adds no -C option, while this call discards the
          // partial directory and throws.
          cachedDirResult.set(null);
          if (cachedDir != null) {
            FileUtil.delete(cachedDir);
          }
          throw new RuntimeException("Cannot generate a CMake cache project. ", e);
        }
        finally {
          if (tempDir != null) {
            // The scratch directory is deleted in every case; only the copied check files and
            // script in the cached directory survive.
            FileUtil.delete(tempDir);
          }
        }
      }
    }

    // Use generated files
    try {
      // By this point the future is complete, either set in the block above or by the thread that
      // held the lock, so the 1 ms timeout does not wait in practice.
      File cachedDir = cachedDirResult.get(1, TimeUnit.MILLISECONDS);
      if (cachedDir == null) {
        return null;
      }
      printLog.consume("Using");
      // The cached checks are copied into each caller's generation directory, so every CMake run
      // gets its own copy while the shared originals stay unchanged.
      FileUtil.copyDir(new File(cachedDir, "CMakeFiles"), new File(destination, "CMakeFiles"));
      File cacheScriptFile = new File(cachedDir, cacheFileName);
      UsefulTestCase.assertExists(cacheScriptFile);
      return cacheScriptFile;
    }
    catch (Throwable e) {
      throw new RuntimeException("Cannot copy the CMake cache project. ", e);
    }
  }

  public void initProject(@NotNull String relativeProjectPath, List<String> configsToGenerate) throws Exception {
    initProject(relativeProjectPath, getSettingsConfigurator(configsToGenerate));
  }

  @NotNull
  public Consumer<CMakeSettings> getSettingsConfigurator(List<String> configsToGenerate) {
    // Each configuration name becomes a new Profile, and the list replaces all existing profiles
    // under a write action.
    return settings -> {
      WriteAction.runAndWait(() -> settings.setProfiles(
          ContainerUtil.map(configsToGenerate, each -> new CMakeSettings.Profile(each))));
    };
  }

  public void initProject(@NotNull String relativeProjectPath, CMakeSettings.Profile profile) throws Exception {
    initProject(relativeProjectPath, settings -> settings.setProfiles(Collections.singletonList(profile)));
  }

  public void initProject(@NotNull String relativeProjectPath, @NotNull String compiler) throws Exception {
    initProject(relativeProjectPath, settings -> updateCMakeSettingsConfig(settings, compiler));
  }

  public void initOrUpdateProjectWithCompiler(@NotNull String relativeProjectPath, @NotNull String compiler) throws Exception {
    initOrUpdateProjectWithCompilerAndProfiles(relativeProjectPath, compiler, null);
  }

  public void initOrUpdateProjectWithCompilerAndProfiles(@NotNull String relativeProjectPath,
                                                         @NotNull String compiler,
                                                         @Nullable List<String> profiles) throws Exception {
    // Profiles are replaced first when given, then compiler options are written into every
    // profile, so the new profiles also get the compiler.
    Consumer<CMakeSettings> configurator = settings -> WriteAction.runAndWait(() -> {
      if (profiles != null) {
        getSettingsConfigurator(profiles).consume(settings);
      }
      updateCMakeSettingsConfig(settings, compiler);
    });
    // An open project is updated in place and then waits for the reloads the change starts;
    // otherwise the configurator is registered and the project is created with it.
    if (isProjectInitialized()) {
      configurator.consume(getCMakeSettings());
      waitForReloads();
    }
    else {
      initProject(relativeProjectPath, configurator);
    }
  }

  public void initProject(@NotNull String relativeProjectPath, List<String> configsToGenerate,
                          FileSymbolTablesCache.SymbolsProperties.SymbolsKind buildSymbolTables) throws Exception {
    // The configurator must be registered with CMakeWorkspace before the inherited initProject
    // opens the project, so the workspace can apply it when it initializes.
    CMakeWorkspace.setSettingsConfiguratorInTests(getSettingsConfigurator(configsToGenerate));
    super.initProject(new CidrTestProjectDescription(relativeProjectPath), buildSymbolTables);
  }

  public void initProject(@NotNull String relativeProjectPath, @Nullable Consumer<CMakeSettings> configurator) throws Exception {
    CMakeWorkspace.setSettingsConfiguratorInTests(configurator);
    super.initProject(relativeProjectPath);
  }

  @Override
  protected boolean projectChangedSomehow(@NotNull Project project) {
    // Builds the settings the registered configurator would produce on fresh CMakeSettings, or the
    // defaults when none is registered. Any difference in their serialized XML from the project's
    // current settings reports the project as changed before the inherited checks run.
    Consumer<CMakeSettings> configurator = CMakeWorkspace.getSettingsConfiguratorInTests();
    String expectedSettingsState;
    if (configurator != null) {
      CMakeSettings settings = new CMakeSettings(project);
      configurator.consume(settings);
      expectedSettingsState = JDOMUtil.writeElement(settings.getState());
    }
    else {
      expectedSettingsState = JDOMUtil.writeElement(new CMakeSettings(project).getState());
    }
    String currentSettingsState = JDOMUtil.writeElement(CMakeSettings.getInstance(project).getState());
    if (!Objects.equals(expectedSettingsState, currentSettingsState)) {
      return true;
    }
    return super.projectChangedSomehow(project);
  }

  @Override
  public void setUp(@NotNull String testClassFQN, @NotNull String testName) throws Exception {
    super.setUp(testClassFQN, testName);
    // Every test starts with the cache-script hook on; tests can call useCMakeProjectsCache(false)
    // to run CMake without it.
    useCMakeProjectsCache(true);
  }

  public void useCMakeProjectsCache(boolean use) {
    if (use) {
      // The hook runs prepareCMakeProjectCache on each set of generation parameters the workspace
      // produces; passing null removes it.
      CMakeWorkspace.setGenerationParametersConfigurator(parameters -> prepareCMakeProjectCache(parameters));
    }
    else {
      CMakeWorkspace.setGenerationParametersConfigurator(null);
    }
  }

  @Override
  public void tearDown() throws Exception {
    try {
      // Clearing the test settings removes the configurators and flags registered through
      // CMakeWorkspace; finally makes sure the inherited tearDown still runs if clearing throws.
      CMakeWorkspace.clearTestSettings();
    }
    finally {
      super.tearDown();
    }
  }

  @Override
  @NotNull
  protected Project doOpenProject(@NotNull final VirtualFile projectDir) {
    final Project project = ProjectUtil.openOrImport(projectDir.getPath(), null, false);
    assertNotNull("Project was not opened for " + projectDir, project);
    myCMakeListsFile = projectDir.findFileByRelativePath("CMakeLists.txt");
    return project;
  }

  public void openProjectWithoutReloadingCMake() {
    // The skip flag covers only this open; finally resets it to null even if opening fails, so
    // later opens reload as usual.
    CMakeWorkspace.setSkipReloadOnProjectOpenInTests(true);
    try {
      openProject();
    }
    finally {
      CMakeWorkspace.setSkipReloadOnProjectOpenInTests(null);
    }
  }

  @Override
  public void afterProjectOpened() throws Exception {
    super.afterProjectOpened();
    // Runs after the inherited steps, switching this project's workspace to background reloads in
    // tests.
    getCMakeWorkspace().setReloadInBackgroundInTests(true, getProject());
  }

  @Override
  protected void checkCPPProjectOpenedCorrectly() {
    // assertErrors with no matchers requires every console tab to hold zero error messages.
    assertErrors();
  }

  @Override
  protected void addProjectCleanUpRunnables(List<ThrowableRunnable<Throwable>> list) {
    super.addProjectCleanUpRunnables(list);
    // Deletes the shared CMake cache directory, logging rather than failing when deletion does not
    // succeed. The refresh makes the virtual file system see the removal.
    list.add(() -> {
      File dir = CMakeWorkspace.getBaseCacheDir().toFile();
      if (!FileUtil.delete(dir)) {
        CPPLog.LOG.warn("Cannot delete CMake cache directory: " + dir);
      }
      LocalFileSystem.getInstance().refreshIoFiles(Collections.singletonList(dir));
    });
  }

  @NotNull
  @Override
  public CidrWorkspace getCidrWorkspace() {
    return getCMakeWorkspace();
  }

  @NotNull
  public CMakeWorkspace getCMakeWorkspace() {
    return CMakeWorkspace.getInstance(getProject());
  }

  public CMakeSettings getCMakeSettings() {
    return getCMakeWorkspace().getSettings();
  }

  public void updateCMakeSettingsConfig(Function<CMakeSettings.Profile, CMakeSettings.Profile> converter) {
    updateCMakeSettingsConfig(getCMakeSettings(), converter);
  }

  /**
   * Maps each current profile through the converter and stores the result under a write action;
   * the converter receives profiles in their stored order.
   */
  public void updateCMakeSettingsConfig(CMakeSettings settings, Function<CMakeSettings.Profile, CMakeSettings.Profile> converter) {
    WriteAction.runAndWait(
      () -> settings.setProfiles(ContainerUtil.map(settings.getProfiles(), converter)));
  }

  public void updateCMakeSettingsConfig(CMakeSettings settings, @NotNull String compilerPath) {
    // Uses one path for both C and C++ compilers.
    updateCMakeSettingsConfig(settings, compilerPath, compilerPath);
  }

  public void updateCMakeSettingsConfig(CMakeSettings settings, @Nullable String cCompilerPath, @Nullable String cppCompilerPath) {
    // Converts each path to canonical form first; a null path leaves its compiler option out.
    String canonicalC = FileUtil.toCanonicalPath(cCompilerPath);
    String canonicalCpp = FileUtil.toCanonicalPath(cppCompilerPath);
    // Produces, for example, -DCMAKE_CXX_COMPILER="/usr/bin/g++"
    // -DCMAKE_C_COMPILER="/usr/bin/gcc", and passes it to withGenerationOptions for every profile.
    // A null C path leaves a trailing space after the C++ option.
    updateCMakeSettingsConfig(settings, profile -> profile.withGenerationOptions(
      (canonicalCpp == null ? "" : "-DCMAKE_CXX_COMPILER=\"" + canonicalCpp + "\"")
      + " " +
      (canonicalC == null ? "" : "-DCMAKE_C_COMPILER=\"" + canonicalC + "\"")
    ));
  }

  @NotNull
  public static String [] getMissingFilesInTargetCMakeErrors(String missingFileName) {
    // The expected error texts depend on the CMake version under test: from 3.11 two entries are
    // returned, and for older versions three, with two alternative linker-language wordings.
    if (CPPTestCase.getTestCMakeParsedVersion().isOrGreaterThan(3, 11)) {
      return new String[] { missingFileName, "No SOURCES given to target"};
    } else {
      return new String[] {missingFileName, "CMake can not determine linker language for target", "Cannot determine link language for target"};
    }
  }

  public CMakeModel getModel() {
    return getCMakeWorkspace().getModel();
  }

  public void reload() {
    // Schedules a reload and blocks until it finishes, turning a timeout into an unchecked
    // exception so callers need not declare it.
    getCMakeWorkspace().scheduleReload(true);
    try {
      waitForReloads();
    }
    catch (TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  public void waitForReloads() throws TimeoutException {
    getCMakeWorkspace().waitForReloadsToFinish(CMAKE_RELOAD_TIMEOUT_MS);
  }

  @NotNull
  public VirtualFile getCMakeListsFile() {
    return myCMakeListsFile;
  }

  public void assertErrors(String... matches) {
    doAssertHasMessages(null, Arrays.asList(matches), false, message -> message.getLevel().isError());
  }

  public void assertErrorsInConfiguration(String config, String... matches) {
    doAssertHasMessages(config, Arrays.asList(matches), false, message -> message.getLevel().isError());
  }

  public void assertMessages(String... matches) {
    doAssertHasMessages(null, Arrays.asList(matches), false, Conditions.alwaysTrue());
  }

  public void assertMessagesRegexp(String... matches) {
    doAssertHasMessages(null, Arrays.asList(matches), true, Conditions.alwaysTrue());
  }

  public void assertMessagesRegexpInConfiguration(String config, String... matches) {
    doAssertHasMessages(config, Arrays.asList(matches), true, Conditions.alwaysTrue());
  }

  public void assertWarnings(String... matches) {
    doAssertHasMessages(null, Arrays.asList(matches), false, message -> message.getLevel().isWarning());
  }

  private <V> void doAssertHasMessages(String configNameOrNull, List<String> allMatchers, boolean regexp, Condition<CMakeMessage> filter) {
    // With an uninitialized workspace there are no messages, and the method returns without
    // asserting anything.
    if (!getCMakeWorkspace().isInitialized()) return;
    LinkedHashMap<String, List<String>> tabsWithErrors = new LinkedHashMap<>();
    // Messages are read on the UI thread after pending events are dispatched. The getMessages
    // callback dispatches events again, so output already queued reaches the console before it is
    // read.
    doWithCMakeConsole(
      () -> collectErrors(getCMakeWorkspace().getConsole().getMessages(
        () -> {
          try {
            PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
          }
          catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }), tabsWithErrors, filter));

    // At least one tab must exist, even when no messages are expected.
    assertFalse("No output tabs", tabsWithErrors.keySet().isEmpty());

    // With no configuration name every tab is checked; otherwise only the named tab is looked up.
    for (String tabName : configNameOrNull == null ? tabsWithErrors.keySet() : Collections.singleton(configNameOrNull)) {
      List<String> errors = tabsWithErrors.get(tabName);
      String formattedErrors = UsefulTestCase.toString(errors);
      // The count must match exactly, and matchers pair with messages by position. For example
      // assertErrors("a", "b") needs exactly two errors in each checked tab, the first containing
      // "a" and the second "b".
      assertEquals(formattedErrors, allMatchers.size(), errors.size());

      String formattedMatchers = UsefulTestCase.toString(allMatchers);
      for (int i = 0; i < allMatchers.size(); i++) {
        String eachMatcher = allMatchers.get(i);
        String eachError = errors.get(i);
        if (regexp) {
          // Regex matchers use find with DOTALL, so a pattern may match anywhere in the message,
          // and "." also matches the line breaks between joined message lines.
          assertTrue(
            "Expected messages in tab " + tabName + ": \n" + formattedMatchers + "\n\nActual:\n" + formattedErrors,
            Pattern.compile(eachMatcher, Pattern.DOTALL).matcher(eachError).find());
        }
        else {
          assertTrue(
            "Expected messages in tab " + tabName + ": \n" + formattedMatchers + "\n\nActual:\n" + formattedErrors,
            eachError.contains(eachMatcher));
        }
      }
    }
  }

  /**
   * Fills the map in console tab order, one entry per tab, joining each kept message's text lines
   * with newlines. A tab with no messages passing the filter gets an empty list rather than being
   * left out, which is what makes "no errors" checks apply to it.
   */
  private static void collectErrors(List<Pair<String, List<CMakeMessage>>> messages,
                                    LinkedHashMap<String, List<String>> tabsWithErrorsResult,
                                    Condition<CMakeMessage> filter) {
    for (Pair<String, List<CMakeMessage>> eachTab : messages) {
      List<String> filteredMessages = new ArrayList<>();
      for (CMakeMessage eachMessage : eachTab.second) {
        if (filter.value(eachMessage)) {
          filteredMessages.add(StringUtil.join(eachMessage.getText(), "\n"));
        }
      }
      tabsWithErrorsResult.put(eachTab.first, filteredMessages);
    }
  }

  public void doWithCMakeConsole(Runnable r) {
    // Runs the action on the UI thread, or directly when already there, after dispatching pending
    // IDE events; an interrupt during dispatch becomes an unchecked exception.
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      try {
        PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      r.run();
    });
  }

  @Nullable
  public CMakeTarget findModelTarget(@NotNull String name) {
    // Linear search returning the first target whose name equals the argument exactly, or null
    // when none does.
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

  public void assertModelTargets(String... expectedNames) {
    assertModelTargets(Arrays.asList(expectedNames));
  }

  public void assertModelTargets(List<String> expectedNames) {
    // Compares target names as a set of elements, ignoring order.
    UsefulTestCase.assertSameElements(ContainerUtil.map(getModelTargets(), target -> target.getName()), expectedNames);
  }

  @NotNull
  public File getModelGenerationDir(@NotNull String configName) {
    return getModelConfigurationData(configName).getGenerationDir();
  }

  @NotNull
  public CMakeModelConfigurationData getModelConfigurationData(@NotNull String configName) {
    // Picks the first configuration data with the exact name; Optional.get throws
    // NoSuchElementException when none matches.
    return getCMakeWorkspace().getModelConfigurationData().stream().filter(it -> it.getConfigName().equals(configName)).findFirst().get();
  }

  @Nullable
  public File findProductFile(String targetName) {
    return findProductFile(targetName, "Debug");
  }

  @NotNull
  public File getProductFile(String targetName, String configurationName) {
    File productFile = findProductFile(targetName, configurationName);
    assertNotNull("Null product file for name: " + targetName, productFile);
    return productFile;
  }

  @NotNull
  public File getProductFile(String targetName) {
    File productFile = getProductFile(targetName, "Debug");
    return productFile;
  }

  @Nullable
  public File findProductFile(String targetName, String configurationName) {
    // Resolves through getBuildConfiguration, which already asserts a configuration was found; the
    // product file itself may still be null.
    CMakeConfiguration configuration =
      getBuildConfiguration(targetName, configurationName).buildConfiguration;
    assertNotNull(configuration);
    return configuration.getProductFile();
  }

  @NotNull
  public BuildAndRunConfigurations getBuildConfiguration(String targetName,
                                                         String configurationName) {
    // Finds the first suitable target by name and then its configuration by name, failing the test
    // when no configuration is found.
    CMakeBuildConfigurationHelper myBuildConfigurationHelper = new CMakeBuildConfigurationHelper(getProject());
    CMakeTarget target = (CMakeTarget)myBuildConfigurationHelper.findFirstSuitableTarget(targetName);
    CMakeConfiguration configuration =
      (CMakeConfiguration)myBuildConfigurationHelper.findConfiguration(target, configurationName);
    assertNotNull(configuration);
    return new BuildAndRunConfigurations(configuration);
  }

  public String buildConfiguration(String targetName) throws Exception {
    return buildConfiguration(targetName, "Debug");
  }

  public String buildConfiguration(String targetName, String configurationName) throws Exception {
    return buildConfiguration(getBuildConfiguration(targetName, configurationName));
  }

  public String buildConfiguration(BuildAndRunConfigurations configurations) throws Exception {
    return buildConfiguration(configurations, false);
  }

  public String buildConfiguration(BuildAndRunConfigurations configurations, boolean allowBuildToFail)
    throws Exception {
    // Builds every element CMakeBuild reports for the configurations. The Boolean of the result is
    // success and the String is the text used as the assertion message and returned.
    List<CidrBuildConfiguration> buildableElements =
      CMakeBuild.getBuildableElements(configurations);
    Pair<Boolean, String> result = buildConfiguration(buildableElements.toArray(new CidrBuildConfiguration[0]));
    // Unless the build may fail, a failure fails the test with the build text as message.
    if (!allowBuildToFail) {
      assertTrue(result.second, result.first);
    }
    return result.second;
  }

  public void cleanConfiguration(String targetName) throws Exception {
    cleanConfiguration(getBuildConfiguration(targetName, "Debug"));
  }

  public void cleanConfiguration(String targetName, String configurationName) throws Exception {
    cleanConfiguration(getBuildConfiguration(targetName, configurationName));
  }

  public void cleanConfiguration(BuildAndRunConfigurations configurations) throws Exception {
    Pair<Boolean, String> result = cleanConfiguration(configurations.buildConfiguration);
    assertTrue(result.second, result.first);
  }

  public Pair<Boolean, String> installConfiguration(String targetName, String configurationName) throws Exception {
    BuildAndRunConfigurations configurations =
      getBuildConfiguration(targetName, configurationName);
    return installConfiguration(configurations.buildConfiguration);
  }

  public void compileFile(String targetName, String configurationName, String makeTargetName, boolean allowToFail) throws Exception {
    BuildAndRunConfigurations configurations = getBuildConfiguration(targetName, configurationName);
    // Compiles one make target of the resolved configuration through doExecuteConfig; allowToFail
    // is passed on so a failed compile need not fail the test.
    doExecuteConfig(
      allowToFail, null,
      listener -> CMakeBuild.compileFile(getProject(), configurations, makeTargetName, null, null, listener)
    );
  }

  @Override
  protected ExecutionResult<CidrBuildResult> doBuildOrCleanConfig(@NotNull BuildAndRunConfigurations config,
                                                                  boolean build,
                                                                  @Nullable ProcessListener listener) {
    // build chooses between building and cleaning the same configurations; both report to the
    // optional listener.
    return build ? CMakeBuild.build(getProject(), config, listener) :
           CMakeBuild.clean(getProject(), config, listener);
  }

  @Override
  public BuildAndRunConfigurations getBuildConfiguration(@NotNull final CidrRunConfiguration runConfiguration,
                                                         @Nullable final ExecutionTarget target) {

    // Only CMake application run configurations are accepted. The profile is the configuration
    // name the test stored in the run configuration's target data.
    assertTrue(runConfiguration instanceof CMakeAppRunConfiguration);
    String profileName = getTestProfileNameFor(runConfiguration);
    return ((CMakeAppRunConfiguration)runConfiguration).getBuildAndRunConfigurations(profileName);
  }

  @NotNull
  public static String getTestProfileNameFor(@NotNull CidrRunConfiguration runConfiguration) {
    final BuildTargetAndConfigurationData data = runConfiguration.getTargetAndConfigurationData();
    String profileName = data.configurationName;
    // Tests must create run configurations with an explicit configuration name; a null name fails
    // here rather than picking a profile.
    assertNotNull("Profile name was not specified when run configuration was created for the test",
                  profileName);
    return profileName;
  }

  public BuildAndRunConfigurations createBuildConfiguration(@Nullable String target, @Nullable String configurationName) throws Exception {
    return getBuildConfiguration(createRunConfiguration(target, configurationName));
  }

  public CMakeAppRunConfiguration createRunConfiguration(@Nullable String target, @Nullable String configurationName) throws Exception {
    // The run configuration is tied to the model's project name; when a target is given, its name
    // also becomes the executable data.
    BuildTargetAndConfigurationData data = new BuildTargetAndConfigurationData(getProjectName(), target, configurationName);

    CMakeAppRunConfiguration configuration = (CMakeAppRunConfiguration)createRunConfiguration(CMakeAppRunConfigurationType.getInstance(), data, null).getConfiguration();
    if (data.target != null) {
      configuration.setExecutableData(new ExecutableData(data.target));
    }
    return configuration;
  }

  public static void convertFileToDefaultCharset(File file) throws IOException {
    // Reads the file as UTF-8 and writes it back encoded in the JVM default charset; characters
    // that charset cannot encode are not kept.
    String text = FileUtil.loadFile(file, StandardCharsets.UTF_8);
    FileUtil.writeToFile(file, text.getBytes(Charset.defaultCharset()));
  }

  @Override
  protected String getConfigBuildId(@NotNull BuildAndRunConfigurations config) {
    // Each configuration contributes name|product|target|project, for example
    // "Debug|/build/app|app|Proj". The build and run parts are appended without a separator
    // between them, followed by "|" and the run executable when present.
    Function<CMakeConfiguration, String> configurationId = configuration ->
      configuration.getName() + "|" +
      configuration.getProductFile() + "|" +
      configuration.getTarget().getName() + "|" +
      configuration.getTarget().getProjectName();
    StringBuilder id = new StringBuilder();
    if (config.buildConfiguration != null) {
      id.append(configurationId.fun(config.buildConfiguration));
    }
    if (config.runConfiguration != null) {
      id.append(configurationId.fun(config.runConfiguration));
    }
    if (config.runExecutable != null) {
      id.append("|").append(config.runExecutable);
    }
    return id.toString();
  }

  @Override
  @NotNull
  public String getProjectName() {
    // Taken from the loaded CMake model, so it is only available once the model exists.
    return getModel().getProjectName();
  }

  public void setExecutableTarget(CMakeAppRunConfiguration runConfiguration, String targetName, String configurationName) {
    // The executable is the target of the resolved build configuration, which must exist.
    CMakeConfiguration execConf = getBuildConfiguration(targetName, configurationName).buildConfiguration;
    assertNotNull(execConf);
    runConfiguration.setExecutableData(new ExecutableData(new BuildTargetData(execConf.getTarget())));
  }

  /**
   * Maps a compiler key such as "null:null" to the future holding its prepared cache directory. It
   * is static, so every fixture and test in the JVM shares one cache per compiler pair, and
   * entries are never removed, including those completed with null after a failure.
   */
  private static final Map<String, FutureResult<File>> ourCMakeProjectCacheDirs = new ConcurrentHashMap<>();
}
