/*
 * Runs CMake for every configured profile of one project and merges what each run reports into a
 * single CMakeModel. generate times the work and hands it to doGenerate. doGenerate checks and
 * prepares each profile's generation directory, then runs the per-profile generation results on a
 * bounded pool; the last profile runs on the calling thread, and every task writes into one
 * shared, synchronized CommonInfo. Afterwards convertToTargets groups configurations by target
 * name and sorts them. Resource files that are really sources or CMake dependencies are then
 * dropped. Static helpers parse user CMake options (-G, -D), classify generators, choose a default
 * generator from the toolset and build the final CMake invocation, optionally passing it through
 * CMakeRunnerStep extensions.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.io.PathKt;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.cpp.cmake.CMakeRunner;
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUtil;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.system.HostMachine;

import gnu.trove.THashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class CMakeGenerator {
  /**
   * Process-wide switch. When true, shouldUseAPI picks the API-based result even without a user -G
   * option, provided the toolchain's CMake passes checkAPICompatibleCMake.
   */
  private static boolean ourForceApi = false;

  public static final String CMAKE_FILES_FOLDER = "CMakeFiles";
  /**
   * Mappings that doGenerate adds to every model's extension map after all profiles finish, so
   * they override whatever a profile recorded for these keys. Keys are case-sensitive: "m" maps to
   * Objective-C while "M" maps to Objective-C++.
   */
  public static final THashMap<@NlsSafe String, OCLanguageKind> PREDEFINED_EXTENSION_TO_LANGUAGE_MAP = new THashMap<>();

  static {
    PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.put("m", CLanguageKind.OBJ_C);
    PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.put("M", CLanguageKind.OBJ_CPP);
    PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.put("mm", CLanguageKind.OBJ_CPP);
  }

  /**
   * Threshold version passed to CPPToolchainsUtil.compareVersions in checkAPICompatibleCMake.
   */
  public static final Version API_MIN_CMAKE_VERSION = new Version(3, 15, -1);

  /**
   * Prefix that marks a generator option; any option starting with it counts, in both the glued
   * and the separate form.
   */
  @NlsSafe private static final String GENERATOR_FLAG = "-G";
  /**
   * Aggregate target name returned by getAllTargetName for multi-configuration generators that are
   * not Ninja-based; every other generator gets "all".
   */
  @NlsSafe private static final String ALL_TARGET_MULTI_CONF = "ALL_BUILD";

  /**
   * Test hook set by setEmulateCMakeExecutionErrorInTests; null disables it. Profiles named here
   * make runCMakeGenerator throw EmulatedCMakeException before CMake starts.
   */
  private static List<String> ourEmulateCMakeExecutionErrorInProfiles = null;
  /**
   * Test hook of (target, profile) pairs set by setEmulateProductNotFoundInTests; null means no
   * emulation.
   */
  @Nullable private static List<Pair<String, String>> ourEmulateProductNotFoundForTargetAndProfile = null;

  /**
   * True only when the hook is set and contains a pair equal to the argument; with the hook unset
   * the answer is always false.
   */
  public boolean shouldEmulateProductNotFoundForTargetAndProfile(Pair<String, String> targetAndProfile) {
    return ourEmulateProductNotFoundForTargetAndProfile != null && ourEmulateProductNotFoundForTargetAndProfile.contains(targetAndProfile);
  }

  public static void setForceAPI(boolean forceAPI) {
    ourForceApi = forceAPI;
  }

  public static boolean isAPIForced() {
    return ourForceApi;
  }

  /**
   * Picks the API-based or the file-based result for one profile, using the same test as
   * shouldUseAPI, so both places always agree.
   */
  private static CMakeProfileGenerationResult createProfileGenerationResult(@NotNull CMakeGenerator generator,
                                                                            @NotNull Parameters parameters,
                                                                            @Nullable CMakeModel previousModel) {
    return shouldUseAPI(parameters) ? new CMakeApiProfileGenerationResult(generator, parameters, previousModel)
                                    : new CMakeFileProfileGenerationResult(generator, parameters, previousModel);
  }

  /**
   * Both halves must hold: the API is forced or the user gave a -G generator, and the toolchain's
   * CMake reports OK. NOT_DETERMINED (no readable version) counts as incompatible, so the
   * file-based path is used.
   */
  public static boolean shouldUseAPI(@NotNull Parameters finalParams) {
    return (isAPIForced() || getUserSpecifiedGenerator(finalParams.additionalOptions) != null) &&
           checkAPICompatibleCMake(finalParams.environment.getToolchain()) == APICompatibilityResult.OK;
  }

  /**
   * Because && binds tighter than ||, this reads as null, or (Ninja and not Multi-Config), or
   * Make. Examples: null gives true, "Ninja" gives true, "Ninja Multi-Config" gives false, "Unix
   * Makefiles" gives true, "Visual Studio 16 2019" gives false.
   */
  public static boolean isSingleConfigurationGenerator(@Nullable String generator) {
    return generator == null || generator.contains("Ninja") && !generator.contains("Multi-Config") || generator.contains("Make");
  }

  /**
   * Parallel by default only when the generator supports it and is not Make-based, with NMake JOM
   * as the exception. "Ninja" gives true, "Unix Makefiles" gives false, "NMake Makefiles JOM"
   * gives true.
   */
  public static boolean isParallelBuildByDefault(@NotNull String generator) {
    return hasParallelBuildSupport(generator) && (!generator.contains("Make") || generator.contains(" JOM"));
  }

  /**
   * "Watcom WMake" and "Borland Makefiles" give false. "NMake Makefiles" gives false and "NMake
   * Makefiles JOM" gives true. Anything else, including "Unix Makefiles", gives true.
   */
  public static boolean hasParallelBuildSupport(@NotNull String generator) {
    return !generator.contains("Watcom") &&
           !generator.contains("Borland") &&
           (!generator.contains("NMake") || generator.contains(" JOM"));
  }

  public static boolean hasUnixLikeMakefileGenerator(@NotNull List<String> generationOptions) {
    // No -G at all counts as Unix-like. So does any generator name containing Unix, MinGW or MSYS,
    // e.g. "MinGW Makefiles" or "MSYS Makefiles".
    String generator = getUserSpecifiedGenerator(generationOptions);
    return generator == null || generator.contains("Unix") || generator.contains("MinGW") || generator.contains("MSYS");
  }

  @NotNull
  public static String getAllTargetName(@NotNull String generator) {
    // "Visual Studio 16 2019" gives ALL_BUILD. "Ninja Multi-Config" is multi-config but contains
    // Ninja, so it gives "all". "Unix Makefiles" gives "all".
    return !isSingleConfigurationGenerator(generator) && !generator.contains("Ninja") ? ALL_TARGET_MULTI_CONF : "all";
  }

  /**
   * Accepts both "-G&lt;generator&gt;" and "-G &lt;generator&gt;" forms.
   */
  @Nullable
  public static String getUserSpecifiedGenerator(@NotNull List<String> options) {
    String generator = null;
    // Only the last -G option is used. ["-GNinja"] yields "Ninja" and ["-G", "Unix Makefiles"]
    // yields "Unix Makefiles". A bare "-G" as the final option yields null, even though
    // hasUserSpecifiedGenerator reports true for it.
    int genFlagIdx = getGeneratorFlagIndex(options);
    if (genFlagIdx >= 0) {
      String flag = options.get(genFlagIdx);
      // A flag longer than "-G" carries the generator glued on. Otherwise the value, if any, is
      // the next option.
      if (flag.length() > GENERATOR_FLAG.length()) {
        generator = flag.substring(GENERATOR_FLAG.length());
      }
      else if (genFlagIdx + 1 < options.size()) {
        generator = options.get(genFlagIdx + 1);
      }
    }
    return generator;
  }

  public static boolean hasUserSpecifiedGenerator(@NotNull List<String> options) {
    // Looks only for the flag, so it can be true while getUserSpecifiedGenerator returns null (a
    // trailing bare "-G").
    return getGeneratorFlagIndex(options) >= 0;
  }

  /**
   * Whether the options set the cache variable: "-DNAME=v", "-DNAME:TYPE=v", or "-D" followed by "NAME=v".
   */
  public static boolean hasUserSpecifiedCMakeVariable(@NotNull List<String> options, @NotNull String name) {
    // A bare "-D" takes the following option as its definition; any other "-D..." option is read
    // from its third character on. "-DFOO:STRING=1" with name FOO yields "FOO:STRING=1" and
    // matches. "-DFOO_BAR=1" does not match, because the name must be followed directly by '=' or
    // ':'.
    for (int i = 0; i < options.size(); i++) {
      String option = options.get(i);
      String definition = option.equals("-D") && i + 1 < options.size() ? options.get(i + 1)
                          : option.startsWith("-D") ? option.substring(2) : null;
      if (definition != null && (definition.startsWith(name + "=") || definition.startsWith(name + ":"))) return true;
    }
    return false;
  }

  // the last generator flag is the effective one
  private static int getGeneratorFlagIndex(@NotNull List<String> options) {
    // Matches any option starting with "-G", so a glued form such as "-GNinja" is found too.
    return ContainerUtil.lastIndexOf(options, o -> o.startsWith(GENERATOR_FLAG));
  }

  /**
   * Settings for generating one profile, fixed at construction. generationDir is canonicalized
   * here, so the in-source check and the duplicate-directory map in doGenerate compare equal paths
   * for different spellings.
   */
  public static class Parameters {
    public final int profileId;
    @NotNull public final String profileName;
    @NotNull public final String buildType;
    @NotNull public final File generationDir;
    @NotNull public final List<String> additionalOptions;
    public final boolean passSystemEnvironment;
    @NotNull public final Map<String, String> additionalEnvironment;
    @NotNull public final CMakeListener listener;
    @NotNull public final CPPEnvironment environment;

    public Parameters(int profileId,
                      @NotNull String profileName,
                      @NotNull String buildType,
                      @NotNull File outputDir,
                      @NotNull List<String> additionalOptions,
                      boolean passSystemEnvironment,
                      Map<String, String> additionalEnvironment,
                      @NotNull CMakeListener listener,
                      @NotNull CPPEnvironment environment) {
      this.profileId = profileId;
      this.profileName = profileName;
      this.buildType = buildType;
      this.generationDir = new File(FileUtil.toCanonicalPath(outputDir.getPath()));
      // Both collections are wrapped as unmodifiable views. This blocks writes through this
      // object, but changes the caller makes to the backing list or map stay visible.
      this.additionalOptions = Collections.unmodifiableList(additionalOptions);
      this.passSystemEnvironment = passSystemEnvironment;
      this.additionalEnvironment = Collections.unmodifiableMap(additionalEnvironment);
      this.listener = listener;
      this.environment = environment;
    }
  }

  /**
   * Accumulator shared by all profile tasks that run at once. Every mutator is synchronized, but
   * the getters are not and return the live sets, so read them only after all tasks have finished,
   * as doGenerate does.
   */
  public static final class CommonInfo {
    /**
     * Canonical file sets, so different spellings of one path collapse into a single entry.
     */
    @NotNull
    private final Set<File> cmakeDependencyFiles = FileCollectionFactory.createCanonicalFileSet();
    @NotNull
    private final Set<File> headerAndResourceFiles = FileCollectionFactory.createCanonicalFileSet();
    @NotNull
    private final Set<File> cmakeCudaFolders = FileCollectionFactory.createCanonicalFileSet();
    @NotNull
    private final Map<String, OCLanguageKind> extensions = new HashMap<>();

    public synchronized void addDependencyFile(@NotNull File file) {
      cmakeDependencyFiles.add(file);
    }

    public synchronized void addCudaFolder(@NotNull File file) {
      cmakeCudaFolders.add(file);
    }

    /**
     * Drops from headerAndResourceFiles every file already recorded as a CMake dependency, so for
     * example CMakeLists.txt is not also listed as a resource.
     */
    public synchronized void adjustDependencyByResources() {
      removeResources(cmakeDependencyFiles);
    }

    /**
     * Used with each configuration's sources, so a file compiled by some target ends up not listed
     * as a header or resource.
     */
    public synchronized void removeResources(@NotNull Collection<File> sources) {
      headerAndResourceFiles.removeAll(sources);
    }

    /**
     * Shrinks the backing storage once filling is done. doGenerate calls it just before building
     * the model.
     */
    public synchronized void compact() {
      CollectionFactory.trimSet(headerAndResourceFiles);
      CollectionFactory.trimSet(cmakeDependencyFiles);
      CollectionFactory.trimSet(cmakeCudaFolders);
      CollectionFactory.trimMap(extensions);
    }

    public synchronized void addExtension(@NotNull String extension, @NotNull OCLanguageKind kind) {
      extensions.put(extension, kind);
    }

    /**
     * Adds to headerAndResourceFiles; entries that later turn out to be sources or dependencies
     * are removed by removeResources.
     */
    public synchronized void addSourceFile(@NotNull File headerOrResource) {
      headerAndResourceFiles.add(headerOrResource);
    }

    @NotNull
    public Set<File> getCmakeDependencyFiles() {
      return cmakeDependencyFiles;
    }

    @NotNull
    public Set<File> getCmakeCudaFolders() {
      return cmakeCudaFolders;
    }

    @NotNull
    public Set<File> getHeaderAndResourceFiles() {
      return headerAndResourceFiles;
    }

    @NotNull
    public Map<String, OCLanguageKind> getExtensions() {
      return extensions;
    }
  }

  @NotNull
  final Project myProject;
  /**
   * Canonical path. It is compared with generation directories and with CMAKE_HOME_DIRECTORY read
   * back from existing cache files.
   */
  @NotNull private final File myProjectDir;
  /**
   * One entry per profile. Order matters: the last entry runs on the calling thread, and the
   * project name is taken from the last successful result.
   */
  @NotNull private final List<Parameters> myParameters;
  /**
   * When non-null, encodingForFile returns it without reading the file.
   */
  @Nullable private final String myPreferredEncoding;
  @NotNull private final Charset myDefaultCharset;

  public CMakeGenerator(@NotNull Project project,
                        @NotNull File projectDir,
                        @NotNull List<Parameters> parameters,
                        @Nullable String preferredEncoding,
                        @NotNull Charset defaultCharset) {
    myProject = project;
    myProjectDir = new File(FileUtil.toCanonicalPath(projectDir.getPath()));
    myParameters = parameters;
    myPreferredEncoding = preferredEncoding;
    myDefaultCharset = defaultCharset;
  }

  /**
   * Summed over every generate call of every instance in this process; used only for the log line.
   */
  private static final AtomicLong ourTotalGenerationTime = new AtomicLong(0);

  @NotNull
  public CMakeModel generate(@Nullable CMakeModel previousModel, @NotNull ProgressIndicator indicator) {
    // The finally block logs the elapsed time even when generation throws or is cancelled.
    long before = System.currentTimeMillis();
    try {
      return doGenerate(previousModel, indicator);
    }
    finally {
      long after = System.currentTimeMillis();
      long time = after - before;
      ourTotalGenerationTime.addAndGet(time);
      CPPLog.LOG.info("CMake generation took " + StringUtil.formatDuration(time) +
                      "; total time during this session: " + StringUtil.formatDuration(ourTotalGenerationTime.get()));
    }
  }

  private CMakeModel doGenerate(@Nullable CMakeModel previousModel, @NotNull ProgressIndicator indicator) {
    ProgressManager.checkCanceled();

    // The top-level CMakeLists.txt is recorded as a dependency before any profile runs.
    CommonInfo commonInfo = new CommonInfo();
    commonInfo.addDependencyFile(getCMakeListsFile(myProjectDir));

    // A registry value below 1 means one thread per available processor. The pool gets maxThreads
    // - 1 workers because the last profile runs on the calling thread. With a single thread, the
    // same-thread executor runs each submitted task right away, inline.
    int maxThreads = Registry.get("cmake.parallel.generation").asInteger();
    if (maxThreads < 1) maxThreads = Runtime.getRuntime().availableProcessors();
    ExecutorService executor;
    if (maxThreads > 1) {
      executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("CMakeGenerator Pool", maxThreads - 1);
    } else {
      executor = ConcurrencyUtil.newSameThreadExecutorService();
    }

    CompletionService<CMakeProfileGenerationResult> completionService = new ExecutorCompletionService<>(executor);

    // A profile is in-source when its canonical generation directory equals the project directory.
    Condition<Parameters> isInSourceGeneration = parameters -> FileUtil.filesEqual(myProjectDir, parameters.generationDir);

    // A CMakeCache.txt already in the project directory forces in-source generation, as the branch
    // below shows.
    boolean hasInSourceCache = new File(myProjectDir, "CMakeCache.txt").exists();
    boolean hasInSourceGenerationParameters = ContainerUtil.find(myParameters, isInSourceGeneration) != null;

    // Maps each generation directory to the first profile that claimed it; the map compares
    // canonical paths.
    Map<File, String> alreadyUsedGenerationDirs = FileCollectionFactory.createCanonicalFileMap();

    List<Future<CMakeProfileGenerationResult>> submitted = new ArrayList<>(myParameters.size());
    for (int i = 0; i < myParameters.size(); i++) {
      Parameters each = myParameters.get(i);
      boolean isLast = i == myParameters.size() - 1;

      // If some profile is in-source, every other profile gets a fatal error and is skipped. If
      // only an in-source cache exists, the first out-of-source profile is moved into the project
      // directory and the flag is set, so later profiles are rejected. Example: Debug in
      // build-debug, Release in build-release and a cache in the project directory: Debug is
      // redirected, Release is rejected.
      if ((hasInSourceGenerationParameters || hasInSourceCache) && !isInSourceGeneration.value(each)) {
        if (hasInSourceGenerationParameters) {
          @NlsContexts.DetailedDescription
          String reason = hasInSourceCache
                          ? CLionCMakeBundle
                            .message("text.cmakecache.txt.found.in.project.dir.only.in.source.generation.will.be.performed")
                          : CLionCMakeBundle.message("cmake.text.only.in.source.generation.will.be.performed");
          each.listener.message(
            CMakeMessage.fatalError(CLionCMakeBundle.message("cmake.text.cannot.generate.into", each.profileName,
                                                             each.generationDir, reason),
                                    getCMakeListsFile(myProjectDir)));
          continue;
        }
        else {
          hasInSourceGenerationParameters = true;
          each = new Parameters(each.profileId, each.profileName, each.buildType,
                                myProjectDir, each.additionalOptions,
                                each.passSystemEnvironment, each.additionalEnvironment,
                                each.listener, each.environment);
        }
      }

      // A second profile pointing at the same directory receives the first profile's name.
      // prepareGenerationDirectory then throws, and that profile is reported and skipped.
      String dirIsAlreadyUsedBy = alreadyUsedGenerationDirs.get(each.generationDir);
      if (dirIsAlreadyUsedBy == null) {
        alreadyUsedGenerationDirs.put(each.generationDir, each.profileName);
      }

      // A preparation failure goes to that profile's listener as a message and skips only that
      // profile; the others still run.
      try {
        prepareGenerationDirectory(each.environment, each.generationDir, each.additionalOptions, dirIsAlreadyUsedBy);
      }
      catch (CMakeException e) {
        each.listener.message(CMakeMessage.fromException(e, getCMakeListsFile(myProjectDir)));
        continue;
      }

      // Effectively final copy of each, since each may have been replaced above and the lambda
      // must capture a final value.
      Parameters finalParams = each;
      Callable<CMakeProfileGenerationResult> callable = () -> {
        CMakeProfileGenerationResult result = createProfileGenerationResult(this, finalParams, previousModel);
        // The result runs under a SensitiveProgressWrapper around the caller's indicator, so
        // cancelling the caller also cancels this task. All tasks fill the same commonInfo.
        ProgressManager.getInstance().runProcess(() -> result.doGenerate(commonInfo), new SensitiveProgressWrapper(indicator));
        return result;
      };
      // The last profile runs right here on the calling thread. Its outcome, value or exception,
      // is stored in a FutureResult so the collection loop can treat it like a pool future.
      if (isLast) {
        FutureResult<CMakeProfileGenerationResult> result = new FutureResult<>();
        try {
          result.set(callable.call());
        }
        catch (Throwable e) {
          result.setException(e);
        }
        submitted.add(result);
      }
      else {
        submitted.add(completionService.submit(callable));
      }
    }

    List<CMakeProfileGenerationResult> profileGenerationResults = new ArrayList<>();

    String projectName = null;

    ProgressManager.checkCanceled();

    ProcessCanceledException pce = null;
    // Futures are read in submission order, so results follow myParameters, not completion order.
    // get() blocks, so every task is awaited. A cancellation is remembered and thrown only after
    // the loop; any other failure is logged and its profile is dropped.
    for (Future<CMakeProfileGenerationResult> each : submitted) {
      CMakeProfileGenerationResult result = null;
      try {
        result = each.get();
      }
      catch (InterruptedException e) {
        pce = new ProcessCanceledException(e);
      }
      catch (ExecutionException e) {
        if (e.getCause() instanceof ProcessCanceledException) {
          pce = (ProcessCanceledException)e.getCause();
        }
        else {
          CPPLog.LOG.error(e);
        }
      }
      if (result == null) {
        continue;
      }

      profileGenerationResults.add(result);

      // Overwritten by each successful result, so the last one wins, even with null; null falls
      // back to "Project" below.
      projectName = result.getProjectName();
    }

    if (pce != null) {
      throw pce;
    }

    ProgressManager.checkCanceled();
    projectName = StringUtil.notNullize(projectName, "Project");

    // Resource pruning must come after target conversion, because it needs every configuration's
    // source list.
    List<CMakeTarget> targets = convertToTargets(projectName, profileGenerationResults);
    commonInfo.adjustDependencyByResources();

    for (CMakeTarget eachTarget : targets) {
      for (CMakeConfiguration eachConfig : eachTarget.getBuildConfigurations()) {
        commonInfo.removeResources(eachConfig.getSources());
      }
    }

    // Added after all profiles finished, so these mappings replace any profile-provided entry for
    // m, M and mm.
    PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.forEach((ext, kind) -> commonInfo.addExtension(ext, kind));

    // One configuration data entry per successful profile, in the same order as
    // profileGenerationResults.
    List<CMakeModelConfigurationData> configurationData = ContainerUtil.map(profileGenerationResults, it -> new CMakeModelConfigurationData(it.parameters.profileId,
                                                                                                                               it.parameters.profileName,
                                                                                                                               it.parameters.generationDir,
                                                                                                                               it.cacheIOFile,
                                                                                                                               it.cacheIOFileEncoding,
                                                                                                                               it.getRegisteredBuildTypes(),
                                                                                                                               it.environmentStateBuilder.build()));
    // Compacted only after all pruning, right before the sets and map are handed to the model.
    commonInfo.compact();
    return new CMakeModel(projectName,
                          commonInfo.getCmakeDependencyFiles(),
                          commonInfo.getHeaderAndResourceFiles(),
                          targets,
                          commonInfo.getExtensions(),
                          configurationData);
  }

  @NotNull
  private List<CMakeTarget> convertToTargets(@NotNull String projectName,
                                             @NotNull List<CMakeProfileGenerationResult> generationResults) {
    // Insertion-ordered and keyed by target name. computeIfAbsent keeps the first profile's info
    // as the representative. Example: Debug and Release both define "app", giving one entry with
    // two configurations, described by Debug's info.
    Map<String, Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>>> targetsWithConfigs = createOrderedTargetKeysMap();

    for (CMakeProfileGenerationResult eachGenerationResult : generationResults) {
      Collection<? extends CMakeProfileTargetInfo> infos = eachGenerationResult.getTargetInfos();
      List<CMakeProfileTargetInfo> sortedInfos = new ArrayList<>(infos);
      // Each profile's targets are sorted first, so the first-seen order, and with it the choice
      // of representative, does not depend on the order returned by getTargetInfos.
      sortedInfos.sort(new CMakeTargetInfoComparator(getCMakeListsFile()));
      for (CMakeProfileTargetInfo eachTarget : sortedInfos) {
        Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>> targetInfoAndConfigs = targetsWithConfigs.computeIfAbsent(eachTarget.targetName, k -> new Pair<>(eachTarget, new ArrayList<>(generationResults.size())));

        CMakeConfiguration configuration =
          new CMakeConfiguration(eachGenerationResult.parameters.profileId,
                                 eachGenerationResult.parameters.profileName,
                                 eachTarget.buildType,
                                 eachTarget.generatedDir,
                                 eachTarget.targetDir,
                                 eachTarget.perLanguageSettings,
                                 ContainerUtil.notNullize(eachTarget.linkerFlags),
                                 eachTarget.sources,
                                 eachTarget.productFile,
                                 eachTarget.buildWorkingDir,
                                 eachTarget.targetType,
                                 eachTarget.generator);
        File productFile = eachTarget.productFile;
        // The product path is translated with the profile's environment for macro expansion; the
        // context holds null when the target has no product file.
        configuration.setMacroContext(new CMakeConfiguration.MacroContext(
          productFile == null ? null : eachGenerationResult.parameters.environment.toEnvPath(productFile.getPath())));
        targetInfoAndConfigs.second.add(configuration);
      }
    }

    List<Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>>> sortedTargetsWithConfigs = new ArrayList<>(targetsWithConfigs.values());
    // Final order uses the same comparator on each representative info. List.sort is stable, so
    // ties keep their first-seen order from the map.
    sortedTargetsWithConfigs.sort(new Comparator<Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>>>() {
      final CMakeTargetInfoComparator myBaseComparator = new CMakeTargetInfoComparator(getCMakeListsFile());

      @Override
      public int compare(Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>> o1, Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>> o2) {
        return myBaseComparator.compare(o1.first, o2.first);
      }
    });

    List<CMakeTarget> result = new ArrayList<>(sortedTargetsWithConfigs.size());
    for (Pair<CMakeProfileTargetInfo, List<CMakeConfiguration>> eachTargetWithConfigs : sortedTargetsWithConfigs) {
      CMakeTarget target = new CMakeTarget(projectName, eachTargetWithConfigs.first.targetName, eachTargetWithConfigs.second);
      for (CMakeConfiguration eachConfiguration : eachTargetWithConfigs.second) {
        // Each configuration is linked back to its target only after the target exists, because
        // the target is built from those configurations.
        eachConfiguration.initTarget(target);
      }
      result.add(target);
    }

    return result;
  }

  /**
   * In order: rejects a directory another profile already claimed, ensures it exists, compares a
   * saved toolchain-and-options stamp with the current one, checks any existing CMakeCache.txt,
   * cleans if needed, and writes the new stamp. Every failure surfaces as a CMakeException.
   */
  private void prepareGenerationDirectory(@NotNull CPPEnvironment environment,
                                          @NotNull File generationDirFile,
                                          @NotNull List<String> options,
                                          @Nullable String dirIsAlreadyUsed)
    throws CMakeException {
    Function<@Nls String, @Nls String> formatMessage = text -> {
      return CLionCMakeBundle.message(
        "cmake.cannot.generate.into.0.1.please.either.delete.it.manually.or.select.another.generation.directory", generationDirFile, text
      );
    };

    HostMachine host = environment.getHostMachine();
    Path generationDir = host.getPath(generationDirFile.getPath());
    // Checked before touching the file system, so a duplicate directory is never created, cleaned
    // or stamped.
    if (dirIsAlreadyUsed != null) {
      throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("cmake.this.directory.is.already.used.for.0.profile", dirIsAlreadyUsed)));
    }

    try {
      ensurePathExists(generationDir, true);
    }
    catch (IOException e) {
      throw new CMakeException(e.getMessage());
    }

    boolean cleanGeneratedFiles = false;
    boolean errorOnIncompatibleGeneratedFiles = true;
    // Stamp file kept inside CMakeFiles, named with the lowercased, sanitized product name as a
    // prefix.
    Path envFile = getCMakeFilesIDEFile(generationDir, "environment.txt");
    // Options are joined with NUL characters, so ["-G", "Ninja"] becomes "-G\0Ninja". This keeps a
    // single option containing a space distinct from two separate options.
    @NonNls String currentToolchainAndOptions = environment.calcToolchainHash() + "\nOptions:" + StringUtil.join(options, "\0");
    // A matching stamp means these files are ours, so an incompatible cache is cleaned quietly
    // instead of reported. A different stamp cleans at once and skips the cache checks. A missing
    // or unreadable stamp leaves errorOnIncompatibleGeneratedFiles true, so a bad cache becomes an
    // error.
    try {
      String prev = PathKt.readText(envFile);
      if (currentToolchainAndOptions.equals(prev)) {
        errorOnIncompatibleGeneratedFiles = false;
      }
      else {
        cleanGeneratedFiles = true;
        CPPLog.LOG.info("CMake will be regenerated due to environment change.\nNew environment: " + currentToolchainAndOptions +
                        "\nOld environment: " + prev);
      }
    }
    catch (IOException ignore) {
      // No environment file => no cleaning yet, but we will fail with CMake error, if there is a cache file with a wrong generator
    }

    if (!cleanGeneratedFiles) {
      Path cacheFilePath = generationDir.resolve("CMakeCache.txt");
      if (Files.exists(cacheFilePath)) {
        File cacheFile;
        try {
          cacheFile = host.resolvePath(cacheFilePath);
        }
        catch (IOException e) {
          throw new CMakeException(CLionCMakeBundle.message("cannot.resolve.path", cacheFilePath), e);
        }
        try {
          CMakeCacheFile cache;
          try {
            // The cache file's encoding comes from encodingForFile: the preferred encoding if set,
            // otherwise a guess.
            cache = new CMakeCacheFile(cacheFile, encodingForFile(cacheFile));
          }
          catch (CMakeException e) {
            throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("cannot.read.file", cacheFile.getName())), e);
          }
          // The cache must name this project's directory as CMAKE_HOME_DIRECTORY; a missing value,
          // or a different directory, means the directory belongs to something else.
          String previousProjectDirValue = cache.getVariableValue("CMAKE_HOME_DIRECTORY");
          File previousProjectDir = previousProjectDirValue == null ? null : toLocalFile(environment, previousProjectDirValue);
          if (previousProjectDir == null) {
            throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("it.is.already.used.for.unknown.project")));
          }

          if (!FileUtil.filesEqual(myProjectDir, previousProjectDir)) {
            throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("it.is.already.used.for.project", previousProjectDir)));
          }

          @NlsSafe String previousGenerator = cache.getVariableValue("CMAKE_GENERATOR");
          if (previousGenerator == null) {
            throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("it.was.created.with.unknown.generator")));
          }

          // The expected generator is the user's -G value or, failing that, the toolset default.
          // isCompatibleGenerator compares it with the generator recorded in the cache.
          String generator = getUserSpecifiedGenerator(options);
          if (generator == null) {
            generator = getGeneratorSpec(environment);
          }
          if (!isCompatibleGenerator(previousGenerator, generator)) {
            throw new CMakeException(formatMessage.apply(CLionCMakeBundle.message("it.was.created.with.incompatible.generator", previousGenerator)));
          }
        }
        catch (CMakeException e) {
          // Re-thrown only when there is no matching stamp; with a matching stamp, the
          // incompatible files are cleaned and generation continues.
          if (errorOnIncompatibleGeneratedFiles) {
            throw e;
          }
          cleanGeneratedFiles = true;
          CPPLog.LOG.info("CMake will be regenerated due to incompatible generated files: " + e.getMessage());
        }
      }
    }
    // Deletes CMakeFiles and CMakeCache.txt. The stamp lives inside CMakeFiles, so it is deleted
    // too and written again below.
    if (cleanGeneratedFiles) {
      cleanGeneratedCMakeFiles(generationDir);
    }
    // Written on every successful preparation, even with no cleaning, so the next run compares
    // against the current toolchain and options.
    try {
      PathKt.write(envFile, currentToolchainAndOptions);
    }
    catch (Exception e) {
      throw new CMakeException(CLionCMakeBundle.message("cannot.save.file", envFile), e);
    }
  }

  public static boolean isCompatibleGenerator(@NotNull String mainGenerator, @NotNull String generatorSpec) {
    // An extra-generator prefix is split off at " - ", so "CodeBlocks - Unix Makefiles" compares
    // "Unix Makefiles". A plain "Ninja" has one part and compares as is. Only the second part is
    // used when there are more.
    String[] parts = generatorSpec.split(" - ");
    @NlsSafe String mainGeneratorPart = (parts.length > 1 ? parts[1] : parts[0]).trim();
    return mainGenerator.equals(mainGeneratorPart);
  }

  public static void ensurePathExists(Path path, boolean isDirectory) throws IOException {
    // An existing path of the wrong kind fails, e.g. a regular file where a directory is wanted
    // gives "Specified path is not a directory". An existing path of the right kind is left
    // untouched. Directories are created along with missing parents, and creation failures are
    // wrapped in an IOException.
    BasicFileAttributes attributes = PathKt.basicAttributesIfExists(path);
    boolean exists = attributes != null;
    if (exists && attributes.isDirectory() != isDirectory) {
      throw new IOException("Specified path is " + (isDirectory ? "not " : "") + "a directory");
    }
    if (exists) return;
    try {
      if (isDirectory) {
        PathKt.createDirectories(path);
      }
      else {
        PathKt.createFile(path);
      }
    }
    catch (Exception e) {
      throw new IOException("Cannot create " + (isDirectory ? "directory" : "file"), e);
    }
  }

  /**
   * Removes only the CMakeFiles folder and the cache file; other build outputs in the directory
   * remain.
   */
  public static void cleanGeneratedCMakeFiles(@NotNull Path generationDir) {
    //TODO: Use the toolchain to remove file(s)
    PathKt.delete(generationDir.resolve(CMAKE_FILES_FOLDER));
    PathKt.delete(generationDir.resolve("CMakeCache.txt"));
  }

  @NotNull
  public static File getCMakeFilesIDEFile(@NotNull File generationDir, @NotNull String fileName) {
    // File-based variant; converts through Path and back.
    return getCMakeFilesIDEFile(generationDir.toPath(), fileName).toFile();
  }

  @NotNull
  private static Path getCMakeFilesIDEFile(@NotNull Path generationDir, @NotNull String fileName) {
    // The product name is lowercased and sanitized so it can serve as a file-name prefix, giving a
    // path like CMakeFiles/<product>-environment.txt.
    String productName = FileUtil.sanitizeFileName(StringUtil.toLowerCase(ApplicationNamesInfo.getInstance().getProductName()));
    return generationDir.resolve(CMAKE_FILES_FOLDER + "/" + productName + "-" + fileName);
  }

  @NotNull
  File getCMakeListsFile() {
    return getCMakeListsFile(myProjectDir);
  }

  @NotNull
  static File getCMakeListsFile(@NotNull File dir) {
    // Canonicalized so it compares equal with the other canonical paths and set entries here.
    return new File(FileUtil.toCanonicalPath(new File(dir, "CMakeLists.txt").getPath()));
  }

  @NotNull
  static File toLocalFile(@NotNull CPPEnvironment environment, @NlsSafe @NotNull String absolutePath) {
    return toLocalFile(environment, null, absolutePath);
  }

  @NotNull
  static File toLocalFile(@NotNull CPPEnvironment environment, @Nullable File basedir, @NotNull String absoluteOrRelativePath) {
    // The environment maps its own path form to a local path; basedir is null when the path is
    // already absolute.
    return new File(environment.toLocalPath(basedir, absoluteOrRelativePath));
  }

  public enum APICompatibilityResult {
    OK,
    NOT_DETERMINED,
    UNSUPPORTED
  }

  @NotNull
  public static APICompatibilityResult checkAPICompatibleCMake(@Nullable CPPToolchains.Toolchain toolchain) {
    // The version is read from the toolchain's CMake; a null result becomes NOT_DETERMINED below.
    ToolVersion cMakeVersion = CMakeExecutableTool.readCMakeToolVersion(toolchain);
    return checkAPICompatibleCMake(cMakeVersion);
  }

  @NotNull
  public static APICompatibilityResult checkAPICompatibleCMake(@Nullable ToolVersion cMakeVersion) {
    if (cMakeVersion == null) {
      return APICompatibilityResult.NOT_DETERMINED;
    }

    // The minimum version is passed first to CPPToolchainsUtil.compareVersions; a negative result
    // means UNSUPPORTED.
    if (CPPToolchainsUtil.compareVersions(API_MIN_CMAKE_VERSION, cMakeVersion.versionNumber) < 0) {
      return APICompatibilityResult.UNSUPPORTED;
    }

    return APICompatibilityResult.OK;
  }

  /**
   * LinkedHashMap keeps insertion order; convertToTargets depends on that for stable first-seen
   * ordering.
   */
  static <T> Map<String, T> createOrderedTargetKeysMap() {
    return new LinkedHashMap<>();
  }

  @NotNull
  CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull final Parameters parameters, @Nullable final String generatorSpec)
    throws CMakeException {
    // Test hook: fails before building any command line.
    if (ourEmulateCMakeExecutionErrorInProfiles != null && ourEmulateCMakeExecutionErrorInProfiles.contains(parameters.profileName)) {
      throw new EmulatedCMakeException("Emulated CMake error in " + parameters.profileName);
    }

    List<String> commandLineOptions = new ArrayList<>();

    List<String> additionalOptions = parameters.additionalOptions;

    String userGenerator = getUserSpecifiedGenerator(additionalOptions);
    // CMAKE_BUILD_TYPE is added when a generator spec is passed explicitly, or when the user's
    // generator is single-configuration (including none). With a multi-configuration user
    // generator it is left out.
    if (generatorSpec != null || isSingleConfigurationGenerator(userGenerator)) {
      String buildType = getBuildTypeOption(parameters.buildType);
      if (!buildType.isEmpty()) {
        commandLineOptions.add(buildType);
      }
    }
    // User options follow the build type option. The explicit generator flag, if any, is appended
    // after all of them in the private overload.
    commandLineOptions.addAll(additionalOptions);

    // The project-based overload runs the custom steps; the listener attaches the profile's
    // CMakeListener to the started process.
    return runCMakeGenerator(parameters.environment, myProjectDir.toPath(), parameters.generationDir.toPath(),
                             generatorSpec, commandLineOptions,
                             parameters.passSystemEnvironment, parameters.additionalEnvironment,
                             new CMakeRunner.Listener() {
                               @Override
                               public void processStarted(@NotNull ProcessHandler handler) {
                                 parameters.listener.attachTo(handler);
                               }
                             },
                             true, myProject);
  }

  @NotNull
  public static String getBuildTypeOption(@NotNull String buildType) {
    // "Default" yields an empty string, which callers skip; "Debug" yields
    // "-DCMAKE_BUILD_TYPE=Debug".
    return buildType.equals("Default") ? "" : "-DCMAKE_BUILD_TYPE=" + buildType;
  }

  /**
   * Converts Files to Paths and delegates with no extra environment and a listener that does
   * nothing.
   */
  @Deprecated
  @NotNull
  public static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
                                                          @NotNull File projectDir,
                                                          @NotNull File outputDir,
                                                          @NotNull List<String> commandLineOptions)
    throws CMakeException {
    return runCMakeGenerator(environment, projectDir.toPath(), outputDir.toPath(), commandLineOptions,
                             Collections.emptyMap(), handler -> {
      });
  }

  @NotNull
  public static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
                                                          @NotNull Path projectDir,
                                                          @NotNull Path outputDir,
                                                          @NotNull List<String> commandLineOptions)
    throws CMakeException {
    return runCMakeGenerator(environment, projectDir, outputDir, commandLineOptions, Collections.emptyMap(), handler -> {
    });
  }

  @NotNull
  public static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
                                                          @NotNull Path projectDir,
                                                          @NotNull Path outputDir,
                                                          @NotNull List<String> commandLineOptions,
                                                          @NotNull Map<String, String> additionalEnvironment)
    throws CMakeException {
    return runCMakeGenerator(environment, projectDir, outputDir, commandLineOptions, additionalEnvironment, handler -> {
    });
  }


  /**
   * Passes the caller's generator as is; null means no -G is added. Custom steps are skipped and
   * the system environment is passed.
   */
  @NotNull
  public static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
														  @NotNull Path projectDir,
														  @NotNull Path outputDir,
														  @NotNull List<String> commandLineOptions,
														  @Nullable String generator)
    throws CMakeException {
    return runCMakeGenerator(environment, projectDir, outputDir, generator, commandLineOptions,
                             true, Collections.emptyMap(), handler -> {
      }, false, null);
  }

  /**
   * Uses the toolset's default generator, passes the system environment and skips custom steps.
   */
  @NotNull
  private static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
                                                           @NotNull Path projectDir,
                                                           @NotNull Path outputDir,
                                                           List<String> commandLineOptions,
                                                           @NotNull Map<String, String> additionalEnvironment,
                                                           @NotNull CMakeRunner.Listener listener)
    throws CMakeException {
    String generator = getGeneratorSpec(environment);
    return runCMakeGenerator(environment, projectDir, outputDir, generator, commandLineOptions,
                             true, additionalEnvironment, listener, false, null);
  }

  @NotNull
  private static String getGeneratorSpec(@NotNull CPPEnvironment environment) {
    return getGeneratorSpec(environment.getToolSet(), false);
  }

  /**
   * MinGW gives MinGW Makefiles. A local MSVC toolset (not Cygwin, WSL or remote) gives NMake
   * Makefiles. Every other toolset gives Unix Makefiles. The optional "CodeBlocks - " prefix is
   * the form isCompatibleGenerator splits on " - ".
   */
  @NotNull
  public static String getGeneratorSpec(@NotNull CPPToolSet toolSet, boolean generateCodeBlocksProject) {
    CMakeGeneratorType generator;
    if (toolSet.isMinGW()) {
      generator = CMakeGeneratorType.MINGW_MAKEFILES.INSTANCE;
    } else if (!toolSet.isCygwin() && !toolSet.isWSL() && !toolSet.isRemote()) {
      if (toolSet.isMSVC()) {
        generator = CMakeGeneratorType.NMAKE_MAKEFILES.INSTANCE;
      } else {
        generator = CMakeGeneratorType.UNIX_MAKEFILES.INSTANCE;
      }
    } else {
      generator = CMakeGeneratorType.UNIX_MAKEFILES.INSTANCE;
    }
    return (generateCodeBlocksProject ? "CodeBlocks - " : "") + generator.getName();
  }

  @NotNull
  private static CMakeRunner.CMakeOutput runCMakeGenerator(@NotNull CPPEnvironment environment,
                                                           @NotNull Path projectDir,
                                                           @NotNull Path outputDir,
                                                           @Nullable String generatorSpec,
                                                           @NotNull List<String> commandLineOptions,
                                                           boolean passSystemEnvironment,
                                                           @NotNull Map<String, String> additionalEnvironment,
                                                           @NotNull CMakeRunner.Listener listener,
                                                           boolean runCustomSteps,
                                                           @Nullable Project projectForCustomStepsOrNull)
    throws CMakeException {
    // Copy, so the caller's list is not changed when the generator flag is appended.
    List<String> allParams = new ArrayList<>(commandLineOptions);

    // The generator goes last. Any user -G earlier in the list still appears on the command line.
    if (generatorSpec != null) {
      allParams.add(GENERATOR_FLAG);
      allParams.add(generatorSpec);
    }

    CMakeRunnerStep.Parameters parameters =
      new CMakeRunnerStep.Parameters(environment, projectDir, outputDir, allParams, passSystemEnvironment, additionalEnvironment, listener);

    // All modifyParameters calls run first, each receiving the previous step's output. Then every
    // beforeGeneration runs on the final parameters. A CMakeException from a step aborts the run;
    // any other throwable is logged and the remaining steps still run.
    if (runCustomSteps) {
      // Without a project, an error is logged and the steps are skipped, but CMake still runs.
      if (projectForCustomStepsOrNull == null) {
        CPPLog.LOG.error("project must be specified");
      }
      else {
        for (CMakeRunnerStep eachStep : CMakeRunnerStep.EP_NAME.getExtensionList()) {
          parameters = eachStep.modifyParameters(projectForCustomStepsOrNull, parameters);
        }

        for (CMakeRunnerStep eachStep : CMakeRunnerStep.EP_NAME.getExtensionList()) {
          try {
            eachStep.beforeGeneration(projectForCustomStepsOrNull, parameters);
          }
          catch (CMakeException e) {
            throw e;
          }
          catch (Throwable e) {
            CPPLog.LOG.warn("Extension thrown exception: " + eachStep, e);
          }
        }
      }
    }

    return CMakeRunner.runCMake(parameters);
  }

  @NotNull
  String encodingForFile(@NotNull File file) {
    // A preferred encoding always wins and the file is never read.
    if (myPreferredEncoding != null) return myPreferredEncoding;

    String charsetName;
    try {
      // The guess reads the whole file length with the default charset as fallback. A null guess
      // or an IOException also falls back to the default.
      Charset guessedCharset = CharsetToolkit.guessEncoding(file, (int)file.length(), myDefaultCharset);
      charsetName = (guessedCharset == null ? myDefaultCharset : guessedCharset).name();
    }
    catch (IOException e) {
      return myDefaultCharset.name();
    }
    return charsetName;
  }

  /**
   * Distinct subtype so the emulated failure from the test hook can be told apart from real CMake
   * errors.
   */
  static class EmulatedCMakeException extends CMakeException {EmulatedCMakeException(String message) {super(message);}}

  /**
   * Passing null or no names disables the hook.
   */
  @TestOnly
  public static void setEmulateCMakeExecutionErrorInTests(String @Nullable ... emulateInProfiles) {
    ourEmulateCMakeExecutionErrorInProfiles =
      emulateInProfiles == null || emulateInProfiles.length == 0 ? null : Arrays.asList(emulateInProfiles);
  }
  /**
   * Passing null or no pairs disables the hook; pairs are matched by equality in
   * shouldEmulateProductNotFoundForTargetAndProfile.
   */
  @SafeVarargs
  @TestOnly
  public static void setEmulateProductNotFoundInTests(Pair<String, String> @Nullable ... targetAndProfiles) {
    ourEmulateProductNotFoundForTargetAndProfile =
      targetAndProfiles == null || targetAndProfiles.length == 0 ? null : Arrays.asList(targetAndProfiles);
  }
}
