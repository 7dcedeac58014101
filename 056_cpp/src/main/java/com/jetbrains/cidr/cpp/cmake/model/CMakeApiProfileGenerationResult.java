/*
 * Runs CMake for one build profile, then reads the CMake File API reply in the generation
 * directory and turns it into per-target information, per-language compiler settings, build types
 * and a project name. doGenerate drives the sequence: executeCMake runs CMake unless skipping is
 * requested, records whether generation failed and fixes the cache file, and loadInfo then parses
 * the index, code model, CMake-files, optional toolchains and cache replies. Each target reply is
 * then handed to CMakeApiTargetReader, either one by one or in parallel depending on a registry
 * flag. Any non-cancellation failure during loading falls back to the matching configurations of
 * the previous model. The mutable fields are filled during that one pass and read afterwards
 * through the getters, so they only make sense once doGenerate has returned.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Predicates;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.CMakeBundle;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.cpp.cmake.CMakeRunner;
import com.jetbrains.cidr.cpp.cmake.actions.OpenCMakeSettingsAction;
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputConsole;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils;
import com.jetbrains.cidr.cpp.cmake.model.api.model.CacheV2;
import com.jetbrains.cidr.cpp.cmake.model.api.model.CacheV2Kt;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FilesV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FilesV1Kt;
import com.jetbrains.cidr.cpp.cmake.model.api.model.ToolchainV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.ToolchainsV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.ToolchainsV1Kt;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeStatisticsCollector;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.CidrCoroutineHelper;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.IspcLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompiler;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKinds;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ispc.IspcCompilerKind;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cmake.interpreter.CMakeInterpreter;
import com.jetbrains.cmake.psi.CMakeElementFactory;
import com.jetbrains.cmake.psi.CMakeFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Results for one profile: the getters return meaningful data only after doGenerate has run. Until
 * then getTargetInfos returns null and most other fields hold their initial defaults.
 */
public final class CMakeApiProfileGenerationResult {

  /**
   * Directory relative to the generation dir that holds the File API files; doLoadInfo appends
   * REPLY to it to find the reply directory.
   */
  @NlsSafe
  public static final String API_DIR_V_1 = ".cmake/api/v1";
  @NlsSafe
  public static final String REPLY = "reply";
  /**
   * Key names inside the index file's reply object. Each one maps to an object whose jsonFile
   * entry names the reply file to load from the reply directory.
   */
  @NlsSafe
  public static final String CODE_MODEL_V_2 = "codemodel-v2";
  @NlsSafe
  public static final String CACHE_V_2 = "cache-v2";
  @NlsSafe
  public static final String CMAKE_FILES_V_1 = "cmakeFiles-v1";
  @NlsSafe
  public static final String TOOLCHAINS_V_1 = "toolchains-v1";

  /**
   * Matches names such as CMakeCXXCompiler.cmake; group 1 captures the language id ("CXX"). That
   * id goes to toLanguageKind and is also used to build variable names such as CMAKE_CXX_COMPILER.
   */
  private static final Pattern COMPILER_FILE_PATTERN = Pattern.compile("^CMake(\\w+)Compiler.cmake$");

  private static final Logger LOG = Logger.getInstance(CMakeApiProfileGenerationResult.class);

  final @NotNull CMakeGenerator myGenerator;
  final @Nullable CMakeModel myPreviousModel;
  final @NotNull CMakeGeneratorParameters parameters;

  /**
   * Becomes true on a non-zero CMake exit code, a CMakeException, or a failure to resolve the
   * generation dir. loadInfo checks it so a later loading failure does not add a second error
   * message on top of the one already shown.
   */
  private boolean hasGenerationError = false;

  /**
   * Assigned in executeCMake as CMakeCache.txt inside the resolved generation dir, together with
   * the encoding the generator picks for that file.
   */
  @NotNull
  File cacheIOFile;
  @NotNull
  String cacheIOFileEncoding;
  /**
   * Starts with the model defaults and is replaced wholesale by setBuildTypes when the cache
   * defines CMAKE_CONFIGURATION_TYPES.
   */
  @NotNull List<String> registeredBuildTypes = new ArrayList<>(CMakeModel.DEFAULT_BUILD_TYPES);
  /**
   * Collects environment data found while loading; loadOsxRoot stores the macOS sysroot from the
   * cache here.
   */
  @NotNull CMakeEnvironmentState.Builder environmentStateBuilder = new CMakeEnvironmentState.Builder();

  private @Nullable String myProjectName;
  /**
   * Null until loadInfo finishes. It then holds either the targets read from the reply or the ones
   * rebuilt from the previous model, possibly an empty list.
   */
  private Collection<CMakeProfileTargetInfo> myTargetInfos;
  private @Nullable String cudaHostCompiler;
  /**
   * Stays empty when no compiler was found. Otherwise it has one entry per language with the
   * compiler and its resolved executable, and carries no flags.
   */
  private @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> profileCompilerSettings = Collections.emptyMap();

  /**
   * Tracks a stack of scopes (generation dir, then target file) so that failures raised through
   * fail carry the location being read.
   */
  private final @NotNull CMakeApiFailLogger myFailLogger = new CMakeApiFailLogger();

  public CMakeApiProfileGenerationResult(@NotNull CMakeGenerator generator,
                                         @NotNull CMakeGeneratorParameters parameters,
                                         @Nullable CMakeModel previousModel) {
    this.myGenerator = generator;
    this.parameters = parameters;
    this.myPreviousModel = previousModel;
  }

  /**
   * Wraps doLoadInfo so that any failure other than cancellation is counted in statistics,
   * reported unless CMake itself already failed, and replaced by data from the previous model.
   * ProcessCanceledException is rethrown so cancellation is not turned into a fallback.
   */
  private void loadInfo(@NotNull File generationDir, @NotNull CMakeGeneratorCommonInfo commonInfo) {
    try {
      doLoadInfo(generationDir, commonInfo);
    }
    catch (ProcessCanceledException pce) {
      throw pce;
    }
    catch (Throwable e) {
      CMakeStatisticsCollector.LOAD_MODEL_FAILED.log(myGenerator.myProject);

      if (!hasGenerationError) {
        reportError(e);
      }

      // The list is filled only when a previous model exists. Without one the result is an empty
      // list, never null.
      List<CMakeProfileTargetInfo> infos = new ArrayList<>();
      fillFromPreviousModel(infos, commonInfo);
      myTargetInfos = infos;
    }
  }

  /**
   * Restores what the previous model knew: its dependency files, header and resource files and
   * extensions go into commonInfo, and its project name is reused. A CMakeProfileTargetInfo is
   * rebuilt for every configuration of every target. Sources, linker flags and per-language
   * settings are placed in fresh collections, so changes to the infos do not alter the previous
   * model's returned collections.
   */
  private void fillFromPreviousModel(@NotNull List<CMakeProfileTargetInfo> infos, @NotNull CMakeGeneratorCommonInfo commonInfo) {
    if (myPreviousModel == null) {
      return;
    }

    myPreviousModel.getCMakeDependencyFiles().forEach(commonInfo::addDependencyFile);
    myPreviousModel.getHeaderAndResourceFiles().forEach(commonInfo::addSourceFile);
    myPreviousModel.getFileExtensions().forEach(commonInfo::addExtension);

    myProjectName = myPreviousModel.getProjectName();

    for (CMakeTarget target : myPreviousModel.getTargets()) {
      List<CMakeConfiguration> configurations = target.getConfigurations();
      for (CMakeConfiguration configuration : configurations) {
        // Only configurations with this profile's id and the same generation directory are
        // restored; those of other profiles are skipped.
        if (configuration.getProfileId() != parameters.getProfileId() ||
            !FileUtil.filesEqual(configuration.getConfigurationGenerationDir(), parameters.getGenerationDir())) {
          continue;
        }

        CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(
          parameters.getEnvironment(), myGenerator.getCMakeListsFile(),
          configuration.getConfigurationGenerationDir(),
          configuration.getConfigurationAndTargetGenerationDir(),
          target.getName(), configuration.getTargetType(), configuration.getGenerator(),
          configuration.getBuildType(), configuration.getBuildWorkingDir()
        );
        info.sources = new HashMap<>(configuration.getSourcesMap());
        info.productFile = configuration.getProductFile();
        info.linkerFlags = new ArrayList<>(configuration.getLinkerFlags());
        info.perLanguageSettings = new HashMap<>(configuration.getPerLanguageSettingsMap());
        infos.add(info);
      }
    }
  }

  private void doLoadInfo(@NotNull File generationDir, @NotNull CMakeGeneratorCommonInfo commonInfo) throws CMakeApiException {
    // Every later failure message is attributed to this generation directory.
    myFailLogger.pushScope(generationDir.getPath());
    File replyDir = new File(generationDir, API_DIR_V_1 + '/' + REPLY);
    if (!replyDir.exists()) {
      fail(CMakeBundle.message("cmake.api.no.reply.dir"));
    }

    // The comparator is reversed, so the name that sorts last comes first. For example,
    // "index-2.json" is chosen over "index-1.json". A missing reply dir or a missing index file
    // stops loading through fail.
    File[] inds = replyDir.listFiles((ignored, name) -> name.startsWith("index-"));
    if (inds == null || inds.length == 0) {
      fail(CMakeBundle.message("cmake.api.no.index.file"));
    }
    // Choose latest index file
    Arrays.sort(inds, (o1, o2) -> Comparing.compare(o2.getName(), o1.getName()));
    File indexFile = inds[0];

    // The chain is index file → reply object → codemodel-v2 entry → jsonFile → the code model
    // itself, whose paths give the top-level source and build dirs.
    JsonObject indexObj = loadJsonObject(indexFile);
    JsonObject cmakeObj = getJsonObject(indexObj, "cmake");

    JsonObject reply = getJsonObject(indexObj, REPLY);
    JsonObject cmInfoObj = getJsonObject(reply, CODE_MODEL_V_2);

    JsonObject codeModelObj = loadReplyFile(replyDir, cmInfoObj);
    JsonObject cmPaths = getJsonObject(codeModelObj, "paths");

    // The paths are environment-side paths, such as those inside a remote or WSL environment.
    // toLocalPath turns them into local files before use.
    String topLevelSourceDirPath = cmPaths.get("source").getAsString();
    File topLevelSourceDir = new File(parameters.getEnvironment().toLocalPath(topLevelSourceDirPath));

    String topLevelBuildDirPath = cmPaths.get("build").getAsString();
    File topLevelBuildDir = new File(parameters.getEnvironment().toLocalPath(topLevelBuildDirPath));

    JsonObject cmakeFilesObject = loadReplyFile(replyDir, getJsonObject(reply, CMAKE_FILES_V_1));
    FilesV1 cmakeFiles = FilesV1Kt.readFilesV1(cmakeFilesObject, myFailLogger);
    Set<File> cudaFolders = FileCollectionFactory.createCanonicalFileSet();

    // CMake's own files are skipped. Generated files are kept only if they end in .o.cmake.pre-gen
    // or .obj.cmake.pre-gen, and then only their parent folder is remembered as a CUDA folder for
    // loadCudaInfo. Every other file is registered as a dependency file. For example,
    // app.dir/x.cu.o.cmake.pre-gen adds the folder app.dir.
    for (FileV1 cmakeFile : cmakeFiles.getDescriptors()) {
      if (cmakeFile.isCMake()) {
        continue;
      }
      String path = cmakeFile.getPath();
      if (cmakeFile.isGenerated()) {
        if (!path.endsWith(".o.cmake.pre-gen") && !path.endsWith(".obj.cmake.pre-gen")) {
          continue;
        }
        File cudaDir = CMakeGeneratorUtils.toLocalFile(parameters.getEnvironment(), topLevelSourceDir, path).getParentFile();
        cudaFolders.add(cudaDir);
        continue;
      }
      File depFile = CMakeGeneratorUtils.toLocalFile(parameters.getEnvironment(), topLevelSourceDir, path);
      commonInfo.addDependencyFile(depFile);
    }

    // The toolchains reply is read only when the registry flag is on. A toolchains file that fails
    // to load yields null instead of stopping the load.
    JsonObject toolchainsObj = null;
    if (Registry.is("cmake.api.toolchains.v1")) {
      toolchainsObj = loadOptionalReplyFile(replyDir, getJsonObject(reply, TOOLCHAINS_V_1));
    }

    // Each compiler's source extensions are registered with its language. For example, extensions
    // ["cpp","cc"] for CXX map both extensions to CXX in commonInfo.
    Map<OCLanguageKind, CompilerInfo> compilers = readCompilerInfoMap(cmakeFiles, toolchainsObj, topLevelSourceDir);
    for (Map.Entry<OCLanguageKind, CompilerInfo> entry : compilers.entrySet()) {
      OCLanguageKind languageKind = entry.getKey();
      for (String extension : entry.getValue().extensions) {
        commonInfo.addExtension(extension, languageKind);
      }
    }

    // The cache reply is mandatory. fail always throws, so cacheElm is non-null on the next line.
    JsonElement cacheElm = reply.get(CACHE_V_2);
    if (cacheElm == null) {
      fail(CMakeBundle.message("cmake.api.cache.not.found", CACHE_V_2));
    }
    JsonObject cacheObject = loadReplyFile(replyDir, cacheElm.getAsJsonObject());
    CacheV2 cache = CacheV2Kt.readCacheV2(cacheObject, myFailLogger);

    // A multi-config generator lists its configurations here as a CMake list. The parsed names
    // replace the default build types.
    List<String> types = null;
    CMakeVariable typesVariable = cache.getVariables().get("CMAKE_CONFIGURATION_TYPES");
    if (typesVariable != null && typesVariable.getValue() != null) {
      types = CMakeCacheFileParser.parseListValue(typesVariable.getValue());
    }
    if (types != null) {
      setBuildTypes(types);
    }

    // This runs after readCompilerInfoMap, so a host compiler set in the cache overrides one read
    // from the CUDA compiler file.
    CMakeVariable cudaHostCompilerVariable = cache.getVariables().get("CMAKE_CUDA_HOST_COMPILER");
    if (cudaHostCompilerVariable != null && cudaHostCompilerVariable.getValue() != null) {
      this.cudaHostCompiler = cudaHostCompilerVariable.getValue();
    }

    String extraGeneratorName = null;
    CMakeVariable extraGeneratorVariable = cache.getVariables().get("CMAKE_EXTRA_GENERATOR");
    if (extraGeneratorVariable != null && extraGeneratorVariable.getValue() != null) {
      extraGeneratorName = extraGeneratorVariable.getValue();
    }

    // The generator spec combines cmake.generator.name from the index with the optional extra
    // generator from the cache.
    JsonObject generatorObj = getJsonObject(cmakeObj, "generator");
    CMakeConfiguration.Generator generator = new CMakeConfiguration.Generator(
      CMakeGeneratorSpec.createFromGeneratorName(getName(generatorObj), extraGeneratorName));

    loadOsxRoot(cache);

    // Targets are keyed by name in an ordered map. A target with a name already present replaces
    // the earlier entry.
    Map<String, CMakeProfileTargetInfo> targetInfos = CMakeGeneratorUtils.createOrderedTargetKeysMap();

    JsonArray cfgArray = getJsonArray(codeModelObj, "configurations");
    if (cfgArray.isEmpty()) {
      fail(CMakeBundle.message("cmake.api.no.configurations.in", CODE_MODEL_V_2));
    }
    // The resolution cache is shared by the profile-level settings below and by every target
    // reader. It is concurrent because parallel readers use it at the same time.
    Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache = new ConcurrentHashMap<>(2);
    // Profile-level settings resolve each compiler path against the top-level build dir. When
    // resolution fails (second is null), the raw path from the reply is used as the executable
    // instead.
    if (!compilers.isEmpty()) {
      Map<OCLanguageKind, CMakeConfigurationSettings> perLanguageSettings = new HashMap<>(compilers.size());
      for (Map.Entry<OCLanguageKind, CompilerInfo> entry : compilers.entrySet()) {
        CompilerInfo info = entry.getValue();
        Pair<String, String> resolved = resolveToExecutableOrGetFromCache(info.path, topLevelBuildDir, parameters.getEnvironment(),
                                                                          resolvedExecutableCache);
        File executable = resolved.second != null ? new File(resolved.second) : new File(info.path);
        perLanguageSettings.put(entry.getKey(),
                                new CMakeConfigurationSettings(info.compiler, executable, Collections.emptyList(), Collections.emptyList()));
      }
      this.profileCompilerSettings = perLanguageSettings;
    }
    // With a single configuration, or build type "Default", the first configuration is read
    // whatever its name, and the loop stops after it. Otherwise only configurations named exactly
    // like the requested build type are read. For example, [Debug, Release] with "Release" skips
    // Debug and reads Release. If nothing matches, no targets are loaded.
    boolean forceFirstConfig = cfgArray.size() == 1 || "Default".equals(parameters.getBuildType());

    for (JsonElement cfgElm : cfgArray) {
      JsonObject cfgObj = cfgElm.getAsJsonObject();
      JsonElement builtTypeName = cfgObj.get("name");
      if (builtTypeName == null) {
        fail(CMakeBundle.message("cmake.api.no.configuration.name"));
      }
      String buildType = builtTypeName.getAsString();
      if (!forceFirstConfig && !parameters.getBuildType().equals(buildType)) {
        continue;
      }
      // An empty configuration name is stored as "Default".
      buildType = StringUtil.isEmpty(buildType) ? "Default" : buildType;

      // The project name comes from the first project of the first configuration read. Once set it
      // is kept.
      if (myProjectName == null) {
        JsonArray projArray = getJsonArray(cfgObj, "projects");
        if (projArray.isEmpty()) {
          fail(CMakeBundle.message("cmake.api.no.projects.in", CODE_MODEL_V_2));
        }
        JsonObject projObj = (JsonObject)projArray.get(0);
        JsonElement projNameElm = projObj.get("name");
        if (projNameElm == null) {
          fail(CMakeBundle.message("cmake.api.no.project.name"));
        }
        myProjectName = projNameElm.getAsString();
      }

      long targetsReadingStartTime = System.currentTimeMillis();
      // Both paths fill the same targetInfos map and the shared commonInfo; only the threading
      // differs.
      if (Registry.is("cmake.read.targets.in.parallel")) {
        loadCMakeTargetsInParallel(commonInfo, replyDir, topLevelSourceDir, topLevelBuildDir, cudaFolders, compilers, cache, cmakeFiles,
                                   generator, targetInfos, resolvedExecutableCache, cfgObj, buildType);
      }
      else {
        loadCMakeTargetsSingleThread(commonInfo, replyDir, topLevelSourceDir, topLevelBuildDir, cudaFolders, compilers, cache, cmakeFiles,
                                     generator, targetInfos, resolvedExecutableCache, cfgObj, buildType);
      }
      LOG.info("CMake API targets for "
               + builtTypeName
               + " read in "
               + (System.currentTimeMillis() - targetsReadingStartTime)
               + " ms");

      if (forceFirstConfig) break;
    }


    // The values view of the ordered map keeps target order. The scope pushed at the start is
    // popped only on this successful path.
    myTargetInfos = targetInfos.values();
    myFailLogger.popScope();
  }

  /**
   * Loads each target reply in order and skips generator-provided targets. CUDA folder info is
   * parsed lazily, only when the first real target is met, so a configuration without such targets
   * never parses CUDA files. Files reported missing by the readers are gathered and logged once at
   * the end.
   */
  private void loadCMakeTargetsSingleThread(@NotNull CMakeGeneratorCommonInfo commonInfo,
                                            File replyDir,
                                            File topLevelSourceDir,
                                            File topLevelBuildDir,
                                            Set<File> cudaFolders,
                                            Map<OCLanguageKind, CompilerInfo> compilers,
                                            CacheV2 cache,
                                            FilesV1 cmakeFiles,
                                            CMakeConfiguration.Generator generator,
                                            Map<String, CMakeProfileTargetInfo> targetInfos,
                                            Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache,
                                            JsonObject cfgObj,
                                            String buildType) throws CMakeApiException {

    Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo = null;
    HashSet<String> missingFiles = new HashSet<>();
    for (JsonElement targetElm : getAllTargets(cfgObj)) {
      String tgtFileName = getJsonFilePath(targetElm.getAsJsonObject());
      JsonObject tgtObject = loadReplyFile(replyDir, tgtFileName);
      if (getBool(tgtObject, "isGeneratorProvided")) {
        continue;
      }
      // The target scope is pushed only after the generator-provided check, so skipped targets
      // leave the scope stack untouched.
      myFailLogger.pushScope(tgtFileName);

      if (cudaInfo == null) {
        cudaInfo = loadCudaInfo(cudaFolders);
      }

      CMakeApiTargetReader.Context context =
        new CMakeApiTargetReader.Context(this, myFailLogger, parameters.getEnvironment(), buildType, generator, topLevelSourceDir,
                                         topLevelBuildDir, cache, cmakeFiles, compilers, commonInfo, cudaInfo, resolvedExecutableCache,
                                         missingFiles);
      CMakeApiTargetReader reader = new CMakeApiTargetReader(context);
      CMakeProfileTargetInfo target = reader.loadTargetInfo(tgtObject);
      targetInfos.put(target.targetName, target);
      myFailLogger.popScope();
    }
    warnOnMissingFiles(missingFiles);
  }

  /**
   * Builds a fresh array so that cfgObj itself is not modified. Abstract targets are appended
   * after the regular ones only when the registry flag is on and abstractTargets is present as an
   * array; otherwise they are ignored.
   */
  private @NotNull JsonArray getAllTargets(@NotNull JsonObject cfgObj) throws CMakeApiException {
    JsonArray result = new JsonArray();
    result.addAll(getJsonArray(cfgObj, "targets"));
    if (Registry.is("cmake.api.interface.sources.and.abstract.targets.enabled")) {
      JsonElement abstractElm = cfgObj.get("abstractTargets");
      if (abstractElm != null && abstractElm.isJsonArray()) {
        result.addAll(abstractElm.getAsJsonArray());
      }
    }
    return result;
  }

  /**
   * Submits one reader task per target to the generator's executor, then waits for the tasks in
   * submission order. CUDA info is loaded up front because all tasks share it. Missing files go
   * into a CopyOnWriteArraySet so concurrent tasks can add to it.
   */
  private void loadCMakeTargetsInParallel(@NotNull CMakeGeneratorCommonInfo commonInfo,
                                          File replyDir,
                                          File topLevelSourceDir,
                                          File topLevelBuildDir,
                                          Set<File> cudaFolders,
                                          Map<OCLanguageKind, CompilerInfo> compilers,
                                          CacheV2 cache,
                                          FilesV1 cmakeFiles,
                                          CMakeConfiguration.Generator generator,
                                          Map<String, CMakeProfileTargetInfo> targetInfos,
                                          Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache, JsonObject cfgObj,
                                          String buildType) throws CMakeApiException {

    Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo = loadCudaInfo(cudaFolders);
    final ExecutorCompletionService<Object> completionService = new ExecutorCompletionService<>(myGenerator.getTasksExecutorService());

    ArrayList<Future<Object>> readers = new ArrayList<>();

    CopyOnWriteArraySet<String> missingFiles = new CopyOnWriteArraySet<>();

    // Submission runs inside the coroutine helper so tasks inherit context and progress. A
    // CMakeApiException from getAllTargets is wrapped in RuntimeException because the lambda
    // cannot throw checked exceptions.
    CidrCoroutineHelper.runWithContextPropagationAndIndicator(() -> {
      try {
        for (JsonElement targetElm : getAllTargets(cfgObj)) {
          Future<Object> future = completionService.submit(
            () -> {
              // Each task gets its own logger derived from the shared one, so scopes pushed by
              // concurrent tasks do not interleave on a single stack.
              CMakeApiFailLogger logger = new CMakeApiFailLogger(myFailLogger);
              String tgtFileName = getJsonFilePath(targetElm.getAsJsonObject());
              logger.pushScope(tgtFileName);
              JsonObject tgtObject = loadReplyFile(replyDir, tgtFileName);
              if (getBool(tgtObject, "isGeneratorProvided")) {
                return null;
              }

              CMakeApiTargetReader.Context context =
                new CMakeApiTargetReader.Context(this, logger, parameters.getEnvironment(), buildType, generator, topLevelSourceDir,
                                                 topLevelBuildDir, cache, cmakeFiles, compilers, commonInfo, cudaInfo,
                                                 resolvedExecutableCache, missingFiles);
              CMakeApiTargetReader reader = new CMakeApiTargetReader(context);
              CMakeProfileTargetInfo target = reader.loadTargetInfo(tgtObject);
              targetInfos.put(target.targetName, target);
              return null;
            });
          readers.add(future);
        }
      }
      catch (CMakeApiException e) {
        throw new RuntimeException(e);
      }
      return null;
    });

    // The first failing future in submission order decides the exception, and later futures are
    // not awaited. A RuntimeException whose cause is a CMakeApiException is unwrapped back to that
    // CMakeApiException. Any other RuntimeException, including cancellation, is rethrown as is. A
    // checked cause thrown directly by a task goes to the last branch and is wrapped in
    // RuntimeException.
    for (Future<Object> reader : readers) {
      try {
        reader.get();
      }
      catch (ExecutionException e) {
        Throwable executionExceptionCause = e.getCause();
        if (executionExceptionCause instanceof RuntimeException) {
          Throwable runtimeExceptionCause = executionExceptionCause.getCause();
          if (runtimeExceptionCause instanceof CMakeApiException cmakeException) {
            throw cmakeException;
          }
          else {
            throw (RuntimeException)executionExceptionCause;
          }
        }
        else {
          throw new RuntimeException(e);
        }
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    warnOnMissingFiles(missingFiles);
  }

  /**
   * Unless skipping is requested, runs CMake for the profile, reports problems to the listener,
   * publishes workspace events and logs the duration. It always resolves the generation dir and
   * sets the cache file. The dir is returned even after a failed run, so loadInfo still tries to
   * read whatever reply exists.
   */
  private @NotNull File executeCMake() {
    File generationDir = parameters.getGenerationDir();
    if (!parameters.getShouldSkipCMake()) {
      ProgressManager.checkCanceled();

      long before = System.currentTimeMillis();
      CMakeRunner.CMakeOutput output = null;
      try {
        output = myGenerator.runCMakeGenerator(parameters);

        int exitCode = output.getExitCode();
        hasGenerationError = hasGenerationError || exitCode != 0;

        // Any non-zero exit marks an error, but only codes above 1 add a FATAL_ERROR message. For
        // example, exit 1 only sets the flag, while exit 2 also shows a message.
        if (exitCode > 1) {
          parameters.getListener().message(
            new CMakeMessage(
              CMakeMessage.MessageLevel.FATAL_ERROR,
              null,
              null,
              CMakeBundle.message("cmake.reload.exited.with.exit.code", exitCode)));
        }
      }
      catch (CMakeException e) {
        hasGenerationError = true;

        // Emulated exceptions are not logged. All CMakeExceptions are still published as
        // generationFailed and shown to the user, with a fix action when one is attached.
        if (!(e instanceof CMakeGenerator.EmulatedCMakeException)) {
          CPPLog.LOG.info(e);
        }
        CMakeOutputConsole.Fix fix = e.getFix();
        CMakeMessage message = CMakeMessage.fromException(e, myGenerator.getCMakeListsFile());

        myGenerator.myProject.getMessageBus().syncPublisher(CMakeWorkspaceListener.TOPIC).generationFailed(message);

        if (fix != null) {
          parameters.getListener().messageWithFix(message, fix);
        }
        else {
          parameters.getListener().message(message);
        }
      }
      finally {
        // Runs whether or not CMake threw. In unit-test mode the output and diagnostics are dumped
        // to the debug log. generationCMakeExited is published whenever output was obtained.
        if (ApplicationManager.getApplication().isUnitTestMode() && output != null) {
          CPPLog.LOG.debug("\n>>>>>>>>>>>>> CMake output >>>>>>>>>>>>>\n" + output.getOutput() + "\n<<<<<<<<<<<<< CMake output <<<<<<<<<<<<<");
          if (!output.getDiagnostics().isEmpty()) {
            CPPLog.LOG.debug("\n>>>>>>>>>>>>> CMake diagnostics >>>>>>>>>>>>\n" + output.getDiagnostics() + "\n<<<<<<<<<<<<< CMake diagnostics <<<<<<<<<<<<<");
          }
        }
        if (output != null) {
          myGenerator.myProject.getMessageBus().syncPublisher(CMakeWorkspaceListener.TOPIC).generationCMakeExited(output);
        }

        long after = System.currentTimeMillis();
        CPPLog.LOG.info("CMake generation for " + parameters.getProfileName() + " took " + StringUtil.formatDuration(after - before));

      }
    }

    // The host machine turns the generation dir into its resolved form. On IOException the
    // unresolved parameter path is kept and an ERROR message is sent.
    try {
      ProgressManager.checkCanceled();
      generationDir = hostMachine().resolvePath(parameters.getGenerationDir());
    }
    catch (IOException e) {
      CMakeStatisticsCollector.SYNC_FAILED.log(myGenerator.myProject);
      hasGenerationError = true;
      String message = CMakeBundle.message("cannot.resolve.path", parameters.getGenerationDir().getPath());
      parameters.getListener().message(
        new CMakeMessage(
          CMakeMessage.MessageLevel.ERROR,
          null,
          null,
          message));
    }
    ProgressManager.checkCanceled();
    cacheIOFile = new File(generationDir, "CMakeCache.txt");
    this.cacheIOFileEncoding = myGenerator.encodingForFile(cacheIOFile).name();
    return generationDir;
  }

  /**
   * Reads the .cmake files of one CUDA folder into per-source CUDA settings. It returns null when
   * the folder cannot be listed, is empty, or has no .cmake files. Files without a source_file
   * value are skipped. The compiler path is taken from the first file that defines
   * CUDA_NVCC_EXECUTABLE, and the result may therefore carry a null compiler.
   */
  @Nullable
  private CMakeGeneratorUtils.CudaTargetInfo loadCudaTargetInfo(@NotNull File targetDir) throws CMakeException {
    File[] filesInDir = targetDir.listFiles();
    if (filesInDir == null) {
      return null;
    }
    if (filesInDir.length == 0) {
      return null;
    }
    List<File> files = ContainerUtil.filter(filesInDir, file -> file.getName().endsWith(".cmake"));
    if (files.isEmpty()) {
      return null;
    }
    String compilerPath = null;
    String hostCompiler = null;
    Map<File, CMakeFileSettings> sources = FileCollectionFactory.createCanonicalFileMap();
    for (File f : files) {
      final CMakeFile cudaCmakeFile = parseCMakeFile(f);
      List<String> values = getCMakeVariableValues(cudaCmakeFile, "source_file");
      if (values.isEmpty()) {
        continue;
      }
      if (compilerPath == null) {
        List<String> comp = getCMakeVariableValues(cudaCmakeFile, "CUDA_NVCC_EXECUTABLE");
        if (!comp.isEmpty()) {
          compilerPath = comp.getFirst();
        }
      }
      // The host compiler is found once and then reused for every later file; it is not reset per
      // file. Files read before it was found do not get the host-compiler flag, and the order
      // depends on listFiles.
      if (StringUtil.isEmptyOrSpaces(hostCompiler)) {
        List<String> hostComp = getCMakeVariableValues(cudaCmakeFile, "CUDA_HOST_COMPILER");
        if (!hostComp.isEmpty()) {
          hostCompiler = hostComp.getFirst();
        }
      }
      List<@NlsSafe String> cudaFlags = new ArrayList<>(0);
      List<String> nvccFlags = getCMakeVariableValues(cudaCmakeFile, "CUDA_NVCC_FLAGS");
      if (!nvccFlags.isEmpty()) {
        cudaFlags.addAll(nvccFlags);
      }
      // The host compiler flag is added only when the NVCC flags have no ccbin option already, so
      // an explicit ccbin setting wins.
      boolean hasCCbinFlag = NVCCCompiler.getCCBinOption(cudaFlags) != null;
      if (!hasCCbinFlag && !StringUtil.isEmptyOrSpaces(hostCompiler)) {
        cudaFlags.add(NVCCCompiler.getHostCompilerFlag(hostCompiler));
      }
      List<String> nvccIncludeDirs = getCMakeVariableValues(cudaCmakeFile, "CUDA_NVCC_INCLUDE_DIRS");
      if (!nvccIncludeDirs.isEmpty()) {
        // Only the first value is used. It is split on ';', empty parts are dropped, and -I is
        // added when missing. For example, "a;-Ib;" becomes ["-Ia", "-Ib"].
        String[] split = nvccIncludeDirs.getFirst().split(";");
        List<String> cudaIncludes = Arrays.stream(split)
          .filter(it -> !it.isEmpty())
          .map(it -> it.startsWith("-I") ? it : "-I" + it)
          .toList();
        cudaFlags.addAll(cudaIncludes);
      }

      List<String> cudaDefines = new ArrayList<>();
      List<String> nvccDefines = getCMakeVariableValues(cudaCmakeFile, "CUDA_NVCC_COMPILE_DEFINITIONS");
      if (!nvccDefines.isEmpty()) {
        // For example, "X=1;Y" becomes ["-DX=1", "-DY"]. Only the first value of the variable is
        // read.
        cudaDefines = Arrays.stream(nvccDefines.getFirst().split(";"))
          .filter(it -> !it.isEmpty())
          .map(it -> "-D" + it).collect(Collectors.toList());
      }

      // The source key is the local file of the first source_file value. Its object name is built
      // as the file name plus ".o".
      File cudaFile = CMakeGeneratorUtils.toLocalFile(parameters.getEnvironment(), values.getFirst());
      CMakeFileSettings cmakeSettings = new CMakeFileSettings(CUDALanguageKind.CUDA,
                                                              /*fake*/cudaFile.getName() + ".o",
                                                              cudaFlags,
                                                              Collections.emptyList(),
                                                              cudaDefines);
      sources.put(cudaFile, cmakeSettings);
    }
    return new CMakeGeneratorUtils.CudaTargetInfo(compilerPath == null ? null : new File(compilerPath), sources);
  }

  /**
   * Merges CUDA sources into the given map. When the CUDA info knows the compiler path, it also
   * sets the CUDA language entry to an NVCC compiler, replacing any existing CUDA entry. A null
   * info changes nothing.
   */
  void addCudaCmakeTargets(@Nullable CMakeGeneratorUtils.CudaTargetInfo targetInfo,
                           @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                           @NotNull Map<File, CMakeFileSettings> sources) {

    if (targetInfo == null) {
      return;
    }
    sources.putAll(targetInfo.getSources());
    if (targetInfo.getCompilerPath() != null) {
      settingsMap.put(CUDALanguageKind.CUDA,
                      new CMakeConfigurationSettings(new CMakeCompiler("NVIDIA", NVCCCompilerKind.INSTANCE),
                                                     targetInfo.getCompilerPath(), Collections.emptyList(), Collections.emptyList()));
    }
  }

  /**
   * Replaces the default list entirely. Each entry is trimmed, and entries that become empty are
   * dropped. For example, [" Debug", "", "Release "] becomes [Debug, Release].
   */
  @SuppressWarnings("SpellCheckingInspection")
  private void setBuildTypes(@NotNull List<String> typesOrNullForDefault) {
    //noinspection SpellCheckingInspection
    this.registeredBuildTypes = new ArrayList<>(typesOrNullForDefault.size());
    for (String eachType : typesOrNullForDefault) {
      ContainerUtil.addIfNotNull(registeredBuildTypes, StringUtil.nullize(eachType.trim()));
    }
  }

  /**
   * Reads the file with the encoding the generator chooses for it. An IOException becomes a
   * CMakeException naming the file. The PSI file is then created inside a cancellable read action.
   */
  private CMakeFile parseCMakeFile(@NotNull File file) throws CMakeException {
    String text;
    try {
      text = FileUtil.loadFile(file, myGenerator.encodingForFile(file));
    }
    catch (IOException e) {
      throw CMakeException.cannotReadFile(file, e);
    }
    return runReadActionCanceling(() -> CMakeElementFactory.createFile(myGenerator.myProject, text));
  }

  /**
   * Runs the computation in a blocking read action. It throws ProcessCanceledException first if
   * the project is disposed or progress was cancelled, so a closed project stops loading instead
   * of parsing.
   */
  private <T> T runReadActionCanceling(Computable<T> computable) {
    return ReadAction.computeBlocking(() -> {
      if (myGenerator.myProject.isDisposed()) {
        throw new ProcessCanceledException();
      }
      ProgressManager.checkCanceled();
      return computable.compute();
    });
  }

  /**
   * Each lookup runs in its own cancellable read action, so every variable read is a separate
   * cancellation point.
   */
  private List<String> getCMakeVariableValues(@NotNull CMakeFile file, @NlsSafe @Nullable String optionName) {
    return runReadActionCanceling(() -> file.findFirstVariableValues(optionName));
  }

  /**
   * Compiler data for one language, built either from the toolchains reply or from a
   * CMake<Lang>Compiler.cmake file. Only the toolchains path supplies target; the four-argument
   * constructor leaves it null.
   */
  static final class CompilerInfo {
    @NotNull
    final CMakeCompiler compiler;
    @NotNull
    final String path;
    @NotNull
    final List<String> extensions;
    @NotNull
    final List<String> implicitFrameworkDirs;
    @Nullable
    final String target;

    private CompilerInfo(@NotNull CMakeCompiler compiler,
                         @NotNull String path,
                         @NotNull List<String> extensions,
                         @NotNull List<String> implicitFrameworkDirs,
                         @Nullable String target) {
      this.compiler = compiler;
      this.path = path;
      this.extensions = extensions;
      this.implicitFrameworkDirs = implicitFrameworkDirs;
      this.target = target;
    }

    private CompilerInfo(@NotNull CMakeCompiler compiler,
                         @NotNull String path,
                         @NotNull List<String> extensions,
                         @NotNull List<String> implicitFrameworkDirs) {
      this(compiler, path, extensions, implicitFrameworkDirs, null);
    }
  }

  /**
   * Warns, against the target's CMakeLists file, that the product path of the target is unknown.
   */
  void reportNoProductFile(@NotNull CMakeProfileTargetInfo eachTarget) {
    parameters.getListener().message(new CMakeMessage(
      CMakeMessage.MessageLevel.WARNING, eachTarget.cmakeListsFile, null,
      CMakeBundle.message("cmake.unknownTargetProductPath", eachTarget.targetName)));
  }

  /**
   * Normalizes the CMake compiler id before asking the compiler-kind providers. Clang whose path
   * ends in clang-cl or clang-cl.exe becomes "clang-cl". Intel becomes MSVC on a Windows host and
   * GNU elsewhere, except for ISPC. IntelLLVM becomes clang-cl on Windows and Clang elsewhere.
   * ISPC always gets IspcCompilerKind. Other languages take the first non-null provider result, or
   * UnknownCompilerKind when none answers.
   */
  @NotNull
  private CMakeCompiler getCMakeCompiler(@NotNull String path, @NotNull String id, OCLanguageKind languageKind) {
    if (id.equals("Clang")) {
      if (path.endsWith("clang-cl.exe") ||
          path.endsWith("clang-cl")) {
        id = "clang-cl";
      }
    }
    else if (id.equals("Intel")) {
      // ISPC keeps the Intel id; other languages are mapped by the host OS
      if (languageKind != IspcLanguageKind.ISPC) {
        if (parameters.getEnvironment().getHostMachine().getOs().equals(OS.Windows)) {
          id = "MSVC"; // use proper toolchain for MSVC
        }
        else {
          id = "GNU"; // use proper toolchain for GNU
        }
      }
    }
    else if (id.equals("IntelLLVM")) {
      if (parameters.getEnvironment().getHostMachine().getOs().equals(OS.Windows)) {
        id = "clang-cl"; // use clang-cl on Windows
      }
      else {
        id = "Clang"; // use clang on other hosts
      }
    }
    // The lambda below needs effectively final copies of the reassigned id and the path.
    final String finalId = id;
    final var finalPath = path;
    final OCCompilerKind compilerKind = languageKind == IspcLanguageKind.ISPC
                         ? IspcCompilerKind.INSTANCE
                         : OCCompilerKindProvider.EP_NAME.getExtensionList()
                           .stream()
                           .map(provider -> provider.compilerByCmakeId(finalId, myGenerator.myProject, finalPath))
                           .filter(Predicates.nonNull())
                           .findFirst()
                           .orElse(UnknownCompilerKind.INSTANCE);

    return new CMakeCompiler(id, compilerKind);
  }

  /**
   * Returns the live list, which is either the defaults or the types read from the cache.
   */
  @NotNull
  public List<String> getRegisteredBuildTypes() {
    return registeredBuildTypes;
  }

  public @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> getProfileCompilerSettings() {
    return profileCompilerSettings;
  }

  private @NotNull HostMachine hostMachine() {
    return parameters.getEnvironment().getHostMachine();
  }

  public boolean hasGenerationError() {
    return hasGenerationError;
  }

  /**
   * The callback runs after CMake finishes and before the reply is read, even when CMake reported
   * an error.
   */
  void doGenerate(@NotNull CMakeGeneratorCommonInfo commonInfo, @Nullable Runnable onCMakeCompleted) {
    File generationDir = executeCMake();
    if (onCMakeCompleted != null) {
      onCMakeCompleted.run();
    }
    loadInfo(generationDir, commonInfo);
  }

  /**
   * Logs the whole set in one warning; an empty set logs nothing.
   */
  private static void warnOnMissingFiles(Set<String> missingFiles) {
    if (!missingFiles.isEmpty()) {
      LOG.warn("The following CMake files referenced by CMake targets were not found: " + Strings.join(missingFiles, ", "));
    }
  }

  @Nullable
  String getCudaHostCompiler() {
    return cudaHostCompiler;
  }

  /**
   * Both helpers pass the shared fail logger, so a missing member fails with the current scope
   * attached.
   */
  @NotNull
  private JsonArray getJsonArray(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String arrayName) throws CMakeApiException {
    return CMakeApiJsonUtils.getJsonArray(parentObj, arrayName, myFailLogger);
  }

  @NotNull
  @NonNls
  private JsonObject getJsonObject(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String objectName) throws CMakeApiException {
    return CMakeApiJsonUtils.getJsonObject(parentObj, objectName, myFailLogger);
  }

  /**
   * Any CMakeApiException while loading becomes null, so the caller can treat the reply as absent.
   */
  private @Nullable JsonObject loadOptionalReplyFile(@NotNull File replyDir, @NotNull JsonObject infoObj) {
    try {
      return loadReplyFile(replyDir, infoObj);
    }
    catch (CMakeApiException ex) {
      return null;
    }
  }

  private @NotNull JsonObject loadReplyFile(@NotNull File replyDir, @NotNull JsonObject infoObj) throws CMakeApiException {
    String cmFileName = getJsonFilePath(infoObj);
    return loadReplyFile(replyDir, cmFileName);
  }

  /**
   * The file name is resolved against the reply directory. Cancellation is checked before and
   * after the read and parse, so a large JSON file does not postpone a pending cancellation.
   */
  @NotNull
  private JsonObject loadReplyFile(@NotNull File replyDir, String cmFileName) throws CMakeApiException {
    ProgressManager.checkCanceled();
    File cmFile = new File(replyDir, cmFileName);
    JsonObject cmObject = loadJsonObject(cmFile);
    ProgressManager.checkCanceled();
    return cmObject;
  }

  /**
   * The failure message includes the whole info object, which shows which entry lacked jsonFile.
   */
  private @NlsSafe @NotNull String getJsonFilePath(@NotNull JsonObject infoObj) throws CMakeApiException {
    JsonElement fileElm = infoObj.get("jsonFile");
    if (fileElm == null) {
      fail(CMakeBundle.message("cmake.api.no.path.for.a.file.in", infoObj));
    }
    return fileElm.getAsString();
  }

  /**
   * Reports toolset and compiler pairs that do not match. MinGW, Cygwin and WSL are paired with an
   * MSVC compiler; an MSVC toolset is paired with GCC or Apple Clang. Every other toolset is never
   * incompatible.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static boolean isIncompatible(@NotNull CPPToolSet.Kind toolSetKind, @NotNull OCCompilerKind compilerKind) {
    // full list of the Toolset Kinds see in the [CPPToolSet.Kind] class
    return switch (toolSetKind) {
      case MINGW, CYGWIN, WSL -> OCCompilerKinds.hasId(compilerKind, OCCompilerId.MSVC);
      case MSVC -> OCCompilerKinds.hasAnyId(compilerKind, OCCompilerId.GCC, OCCompilerId.APPLE_CLANG);
      default -> false;
    };
  }

  /**
   * Uses the toolchains reply when present and the flag is on. Incompatible compilers there are
   * reported with a fix that opens the profile settings, but they are still used. If every
   * language has a compiler, that map is returned. Otherwise compiler files are read to fill only
   * the missing languages; with no toolchains data at all, every language found in compiler files
   * is read. For example, {C: info, CXX: null} skips the C file and reads CMakeCXXCompiler.cmake
   * for CXX.
   */
  @NotNull
  @SuppressWarnings("SpellCheckingInspection")
  private Map<OCLanguageKind, CompilerInfo> readCompilerInfoMap(@NotNull FilesV1 cmakeFiles, @Nullable JsonObject toolchainsObj,
                                                                @NotNull File topLevelSourceDir) throws CMakeApiException {
    Map<OCLanguageKind, CompilerInfo> result = new HashMap<>();
    if (toolchainsObj != null && Registry.is("cmake.api.toolchains.v1")) {
      result = readToolchainsCompilerInfoMap(toolchainsObj, cmakeFiles, topLevelSourceDir);
    }

    Set<OCLanguageKind> missingLanguages = new HashSet<>();
    if (!result.isEmpty()) {
      // if result map has data, try to check compatibility
      CPPToolchains.Toolchain configuredToolchain = parameters.getEnvironment().getToolchain();
      for (Map.Entry<OCLanguageKind, CompilerInfo> toolchainEntry : result.entrySet()) {
        if (toolchainEntry.getValue() == null) {
          // Found known language, but unknown compiler in the API
          missingLanguages.add(toolchainEntry.getKey());
          continue;
        }
        if (isIncompatible(configuredToolchain.getToolSetKind(), toolchainEntry.getValue().compiler.getCompilerKind())) {
          parameters.getListener().messageWithFix(new CMakeMessage(
            CMakeMessage.MessageLevel.ERROR, null, null,
            CMakeBundle.message("cmake.toolchain.incompatible", toolchainEntry.getKey().getDisplayName(),
                                toolchainEntry.getValue().compiler.getCompilerKind().getDisplayName(),
                                configuredToolchain.getToolSetKind().getDisplayName())
          ), new CMakeOutputConsole.Fix(CMakeBundle.message("cmake.toolchain.incompatible.fix"),
                                        () -> {
                                          OpenCMakeSettingsAction.openProfile(myGenerator.myProject, parameters.getProfileName());
                                          return Unit.INSTANCE;
                                        }));
        }
      }

      if (missingLanguages.isEmpty()) {
        // use result data only if all compiler ids are resolved
        return result;
      }
    }

    // fill up compilerInfo per language
    for (Map.Entry<OCLanguageKind, Pair<File, String>> compilerFile : findCompilerFiles(cmakeFiles, topLevelSourceDir).entrySet()) {
      File file = compilerFile.getValue().getFirst();
      String langID = compilerFile.getValue().getSecond();
      OCLanguageKind kind = compilerFile.getKey();
      if (!missingLanguages.isEmpty() && !missingLanguages.contains(kind)) {
        continue;
      }

      try {
        CompilerInfo info = readCompilerInfo(file, langID);
        result.put(kind, info);
      }
      catch (CMakeException e) {
        // A compiler file that cannot be parsed stops the whole load instead of leaving that
        // language out.
        fail(CMakeBundle.message("cmake.api.cant.be.parsed", file.getPath()));
      }
    }

    return result;
  }

  /**
   * Builds the language-to-compiler map from the toolchains reply. Languages no recognizer knows
   * are skipped. A toolchain lacking a compiler path or id gets a null entry, which
   * readCompilerInfoMap treats as missing. An NVIDIA compiler also triggers reading the CUDA host
   * compiler from the CUDA compiler files.
   */
  @NotNull
  @SuppressWarnings("SpellCheckingInspection")
  private Map<@NotNull OCLanguageKind, @Nullable CompilerInfo> readToolchainsCompilerInfoMap(@NotNull JsonObject toolchainsObj,
                                                                                             @NotNull FilesV1 cmakeFiles,
                                                                                             @NotNull File topLevelSourceDir)
    throws CMakeApiException {
    ToolchainsV1 toolchains = ToolchainsV1Kt.readToolchainsV1(toolchainsObj, myFailLogger);
    Map<OCLanguageKind, CompilerInfo> result = new HashMap<>();

    for (ToolchainV1 toolchain : toolchains.getToolchains()) {
      OCLanguageKind languageKind = toLanguageKind(toolchain.getLanguage());
      if (languageKind == null) {
        continue;
      }

      String path = toolchain.getCompiler().getPath();
      String id = toolchain.getCompiler().getId();
      if (path == null || id == null) {
        result.put(languageKind, null);
        continue;
      }

      CMakeCompiler compiler = getCMakeCompiler(path, id, languageKind);
      CompilerInfo compilerInfo = new CompilerInfo(compiler, path, toolchain.getSourceFileExtensions(),
                                                   toolchain.getCompiler().getImplicitLinkFrameworkDirectories(),
                                                   toolchain.getCompiler().getTarget());
      if (id.equals("NVIDIA")) {
        readCudaHostCompiler(cmakeFiles, topLevelSourceDir);
      }

      result.put(languageKind, compilerInfo);
    }

    return result;
  }

  /**
   * Scans every CMake file path for CMake<Lang>Compiler.cmake names and keeps one file per
   * recognized language. A later path for the same language replaces an earlier one. For example,
   * "build/CMakeFiles/CMakeCCompiler.cmake" yields langID "C".
   */
  private @NotNull Map<OCLanguageKind, Pair<File, String>> findCompilerFiles(@NotNull FilesV1 cmakeFiles,
                                                                             @NotNull File topLevelSourceDir) {
    Map<OCLanguageKind, Pair<File, String>> result = new HashMap<>();
    for (String path : cmakeFiles.getFiles()) {
      String name = new File(path).getName();
      Matcher matcher = COMPILER_FILE_PATTERN.matcher(name);
      if (!matcher.find()) {
        continue;
      }
      String langID = matcher.group(1);
      OCLanguageKind kind = toLanguageKind(langID);
      if (kind == null) {
        continue;
      }
      File file = CMakeGeneratorUtils.toLocalFile(parameters.getEnvironment(), topLevelSourceDir, path);
      result.put(kind, new Pair<>(file, langID));
    }
    return result;
  }

  /**
   * Reads CMAKE_<L>_COMPILER, CMAKE_<L>_COMPILER_ID and CMAKE_<L>_SOURCE_FILE_EXTENSIONS, taking
   * the first value of the first two. Each one is required, so a missing value fails. For example,
   * langID "CXX" reads CMAKE_CXX_COMPILER. Framework dirs are optional.
   */
  @NotNull
  private CompilerInfo readCompilerInfo(@NotNull File file, @NotNull String langID) throws CMakeException, CMakeApiException {
    CMakeFile cmakeFile = parseCMakeFile(file);
    List<String> exePaths = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_COMPILER");
    if (exePaths.isEmpty()) {
      fail(CMakeBundle.message("cmake.api.no.compiler.executable.for", langID));
    }
    String path = exePaths.getFirst();

    List<String> ids = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_COMPILER_ID");
    if (ids.isEmpty()) {
      fail(CMakeBundle.message("cmake.api.no.compiler.id.for", langID));
    }
    String id = ids.getFirst();

    List<String> extensions = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_SOURCE_FILE_EXTENSIONS");
    if (extensions.isEmpty()) {
      fail(CMakeBundle.message("cmake.api.no.extensions.for", langID));
    }

    List<String> implicitFrameworkDirs = readImplicitFrameworkDirs(langID, cmakeFile);

    if (id.equals("NVIDIA")) {
      readCudaHostCompiler(cmakeFile);
    }

    OCLanguageKind languageKind = toLanguageKind(langID);
    CMakeCompiler compiler = getCMakeCompiler(path, id, languageKind);
    return new CompilerInfo(compiler, path, extensions, implicitFrameworkDirs);
  }

  /**
   * Parses every CUDA compiler file that was found and takes its host compiler; a parse error
   * fails the load.
   */
  private void readCudaHostCompiler(@NotNull FilesV1 cmakeFiles, @NotNull File topLevelSourceDir) throws CMakeApiException {
    for (Map.Entry<OCLanguageKind, Pair<File, String>> compilerFile : findCompilerFiles(cmakeFiles, topLevelSourceDir)
      .entrySet()) {
      File file = compilerFile.getValue().getFirst();
      OCLanguageKind kind = compilerFile.getKey();
      if (!kind.isCuda()) {
        continue;
      }
      try {
        CMakeFile cmakeFile = parseCMakeFile(file);
        readCudaHostCompiler(cmakeFile);
      }
      catch (CMakeException e) {
        fail(CMakeBundle.message("cmake.api.cant.be.parsed", file.getPath()));
      }
    }
  }

  /**
   * Sets the field only when the variable has a value, so an earlier value survives when this file
   * has none.
   */
  private void readCudaHostCompiler(@NotNull CMakeFile cmakeFile) {
    List<String> hostCompiler = getCMakeVariableValues(cmakeFile, "CMAKE_CUDA_HOST_COMPILER");
    if (hostCompiler != null && !hostCompiler.isEmpty()) {
      cudaHostCompiler = hostCompiler.getFirst();
    }
  }

  /**
   * At most one value is allowed. It is trimmed and expanded as a CMake list, and blank items are
   * removed. An absent variable gives an empty list.
   */
  @NotNull
  private List<String> readImplicitFrameworkDirs(@NotNull String langID, @NotNull CMakeFile cmakeFile) throws CMakeApiException {
    List<String> values = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_IMPLICIT_LINK_FRAMEWORK_DIRECTORIES");
    if (values.size() > 1) fail(CMakeBundle.message("cmake.api.unexpected.value.for.the.implicit.framework.dirs", values));

    List<String> result = new ArrayList<>();
    for (String value : values) {
      CMakeInterpreter.expandListArgument(value.trim(), result);
    }
    result.removeIf(s -> StringUtil.isEmptyOrSpaces(s));
    return result;
  }

  /**
   * An absent flag counts as false.
   */
  static boolean getBool(@NotNull JsonObject depObj, @NotNull String flag) {
    JsonElement flagElm = depObj.get(flag);
    return flagElm != null && flagElm.getAsBoolean();
  }

  /**
   * Maps every CUDA folder to its parsed info, which may be null. A CMakeException is turned into
   * a CMakeApiException through fail, ending the load.
   */
  private @NotNull Map<File, CMakeGeneratorUtils.CudaTargetInfo> loadCudaInfo(@NotNull Set<File> cudaFolders) throws CMakeApiException {
    Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo = FileCollectionFactory.createCanonicalFileMap();
    for (File cudaFile : cudaFolders) {
      try {
        cudaInfo.put(cudaFile, loadCudaTargetInfo(cudaFile));
      }
      catch (CMakeException e) {
        fail(e);
      }
    }
    return cudaInfo;
  }


  private void loadOsxRoot(@NotNull CacheV2 cache) {
    CMakeVariable osxSysrootVariable = cache.getVariables().get("CMAKE_OSX_SYSROOT");
    if (osxSysrootVariable != null && osxSysrootVariable.getValue() != null) {
      environmentStateBuilder.withOsxRoot(osxSysrootVariable.getValue());
    }
  }

  /**
   * Always throws. The generic return type lets callers use it where a value is expected; code
   * after a call, such as a dereference of the checked value, is therefore never reached with the
   * failing value.
   */
  @Contract("_ -> fail")
  private <T> T fail(@Nls @NotNull String reason) throws CMakeApiException {
    return myFailLogger.fail(reason);
  }

  @SuppressWarnings("SameParameterValue")
  @Contract("_ -> fail")
  private void fail(@NotNull Throwable cause) throws CMakeApiException {
    myFailLogger.fail(cause);
  }

  /**
   * Logs the error and shows its localized message to the user prefixed with "CMake File API: ".
   */
  private void reportError(@NotNull Throwable error) {
    LOG.info(error);
    parameters.getListener().message(
      new CMakeMessage(
        CMakeMessage.MessageLevel.ERROR, null, null,
        "CMake File API: " + error.getLocalizedMessage()));
  }

  /**
   * Reads the file as UTF-8 and parses it as a JSON object. Empty content, which Gson returns as
   * null, and a syntax error both fail with a load message. An I/O error fails with its own
   * message.
   */
  private @NotNull JsonObject loadJsonObject(@NotNull File file) throws CMakeApiException {
    JsonObject indexObj = null;
    try {
      String indexContents = FileUtil.loadFile(file, StandardCharsets.UTF_8);
      indexObj = new Gson().fromJson(indexContents, JsonObject.class);
      if (indexObj == null) {
        fail(CMakeBundle.message("cmake.api.failed.to.load.from", file.getPath()));
      }
    }
    catch (JsonSyntaxException e) {
      fail(CMakeBundle.message("cmake.api.failed.to.load.from", file.getPath()));
      LOG.warn(e);
    }
    catch (IOException e) {
      fail(e.getLocalizedMessage());
    }
    return indexObj;
  }

  /**
   * Both helpers expect the key to be present. Gson returns null for an absent key, so the call
   * then throws NullPointerException rather than a CMakeApiException.
   */
  static @NotNull String getName(@NotNull JsonObject target) {
    return target.get("name").getAsString();
  }

  static @NotNull String getType(@NotNull JsonObject target) {
    return target.get("type").getAsString();
  }

  @Nullable
  public String getProjectName() {
    return myProjectName;
  }

  public @NotNull Collection<? extends CMakeProfileTargetInfo> getTargetInfos() {
    return myTargetInfos;
  }

  /**
   * Asks the registered recognizers in extension order and returns the first non-null answer. A
   * null id, or no recognizer answering, gives null.
   */
  static @Nullable OCLanguageKind toLanguageKind(@Nullable String langID) {
    if (langID == null) {
      return null;
    }
    for (CMakeLanguageKindRecognizer detector : CMakeLanguageKindRecognizer.EP_NAME.getExtensionList()) {
      OCLanguageKind recognized = detector.getLanguageKind(langID);
      if (recognized != null) {
        return recognized;
      }
    }
    return null;
  }

  /**
   * Resolves compilerPath (an env path) to a host executable.
   *
   * @param compilerPath            An env path to compiler executable.
   * @param buildWorkingDir         The build working dir for resolving compilerPath.
   * @param env                     The cidr environment.
   * @param resolvedExecutableCache The executable cache.
   * @return A pair of an error string or the compiler executable host path.
   */
  static @NotNull Pair<@Nls String, String> resolveToExecutableOrGetFromCache(@NotNull String compilerPath,
                                                                              @NotNull File buildWorkingDir,
                                                                              @NotNull CPPEnvironment env,
                                                                              @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache) {
    // Absolute environment paths are cached as they are; relative ones are joined with the working
    // dir first. So "cc" used from two different build dirs gives two cache entries.
    String key = env.isEnvAbsolute(compilerPath) ? compilerPath : new File(buildWorkingDir, compilerPath).getPath();
    try {
      // A plain get first avoids the map's compute path on a hit. A resolver failure is carried
      // out of the lambda as RuntimeException. Because computeIfAbsent records no mapping when the
      // function throws, a failed resolution is retried next time. An unresolved result that did
      // not throw is cached.
      CPPEnvironment.ExecutablePathResult resolveResult = resolvedExecutableCache.get(key);
      if (resolveResult == null) {
        resolveResult = resolvedExecutableCache.computeIfAbsent(key, (ignored) -> {
          try {
            return env.resolveEnvPathToLocalExecutable(buildWorkingDir, compilerPath);
          }
          catch (com.intellij.execution.ExecutionException e) {
            throw new RuntimeException(e);
          }
        });
      }

      if (!resolveResult.isResolvedToExecutable) {
        return Pair.create(CMakeBundle.message("cannot.resolve.compiler.path", compilerPath), null);
      }
      return Pair.create(null, resolveResult.path);
    }
    catch (RuntimeException e) {
      // Only the wrapped resolver failure becomes an error pair; any other runtime exception
      // propagates.
      if (e.getCause() instanceof com.intellij.execution.ExecutionException) {
        return Pair.create(CMakeBundle.message("cannot.resolve.compiler.path.exception", compilerPath, e.getMessage()), null);
      }
      throw e;
    }
  }

  // Prefers the predefined language for the source's extension and records which language it replaced
  static OCLanguageKind getEffectiveLanguageKind(@NotNull String sourceName,
                                                 @NotNull OCLanguageKind effectiveLang,
                                                 @NotNull Map<OCLanguageKind, OCLanguageKind> predefinedLanguageToExistingLanguage) {
    // For example, if the predefined map sends the extension "x" to kind P, then source "foo.x"
    // built as CXX records P→CXX and returns P. A missing or identical predefined kind leaves the
    // language unchanged.
    OCLanguageKind predefinedLang = CMakeGenerator.PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.get(FileUtilRt.getExtension(sourceName));
    if (predefinedLang != null && predefinedLang != effectiveLang) {
      predefinedLanguageToExistingLanguage.put(predefinedLang, effectiveLang);
      effectiveLang = predefinedLang;
    }
    return effectiveLang;
  }

  /**
   * Gives each predefined language the settings of the language it replaced, unless it already has
   * settings of its own. For example, with P→CXX and no entry for P, the map gains P with the CXX
   * settings.
   */
  static void adjustLanguageSettingsMap(@NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                                        @NotNull Map<OCLanguageKind, OCLanguageKind> predefinedLanguageToExistingLanguage) {
    predefinedLanguageToExistingLanguage.forEach((predefined, existing) ->
                                                   settingsMap.putIfAbsent(predefined, settingsMap.get(existing))
    );
  }
}
