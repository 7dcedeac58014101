/*
 * Turns the CMake File API reply for one generation directory into per-target build information
 * for a single profile. Before CMake runs, beforeGenerate creates query entries for the codemodel,
 * cache and cmakeFiles objects. After it runs, loadInfo picks an index file and loads the reply
 * files it names. From them it collects dependency files, per-language compiler data and the
 * configuration types, then builds one target info for each target of the selected configuration,
 * with flags common to a language kept apart from flags specific to a compile group. Problems are
 * raised as APIException with a prefix taken from loggingScopes; loadInfo reports them and falls
 * back to the targets stored in the previous model.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompiler;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.toolchains.OSType;
import com.jetbrains.cmake.interpreter.CMakeInterpreter;
import com.jetbrains.cmake.psi.CMakeFile;

import gnu.trove.THashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State is filled while loadInfo runs and is read afterwards through getProjectName and
 * getTargetInfos.
 */
public final class CMakeApiProfileGenerationResult extends CMakeProfileGenerationResult {

  /**
   * Path relative to the generation directory; the query and reply directories both live under it.
   */
  @NlsSafe
  private static final String API_DIR_V_1 = ".cmake/api/v1";
  /**
   * These kind names serve twice: as the names of the query entries that are created, and as keys
   * of the index file's reply object that point to the reply files.
   */
  @NlsSafe
  private static final String CODE_MODEL_V_2 = "codemodel-v2";
  @NlsSafe
  private static final String CACHE_V_2 = "cache-v2";
  @NlsSafe
  private static final String CMAKE_FILES_V_1 = "cmakeFiles-v1";

  /**
   * Matches a file name such as CMakeCXXCompiler.cmake; group 1 is the language id ("CXX"), which
   * is then used to build variable names like CMAKE_CXX_COMPILER.
   */
  private static final Pattern COMPILER_FILE_PATTERN = Pattern.compile("^CMake(\\w+)Compiler.cmake$");

  /**
   * Read only on the failure path of loadInfo, where its targets for this profile replace the ones
   * that could not be loaded.
   */
  @Nullable
  CMakeModel myPreviousModel;

  /**
   * Taken from the first project of the first configuration that is processed, or from the
   * previous model in the fallback; it stays null if neither provides one.
   */
  @Nullable
  private String myProjectName;
  /**
   * Null until loadInfo has run; afterwards it is either the loaded targets or the fallback list.
   */
  private Collection<CMakeProfileTargetInfo> myTargetInfos;
  /**
   * Written by readCompilerInfo for an NVIDIA compiler and then by the cache scan, which runs
   * later, so a CMAKE_CUDA_HOST_COMPILER cache entry overrides the value from the compiler file.
   * Used to add -ccbin to the common CUDA flags.
   */
  @Nullable private String cudaHostCompiler;

  public CMakeApiProfileGenerationResult(
    @NotNull CMakeGenerator generator,
    @NotNull CMakeGenerator.Parameters parameters,
    @Nullable CMakeModel previousModel
  ) {
    super(generator, parameters);
    myPreviousModel = previousModel;
  }

  @Override
  protected @Nullable String getCMakeGeneratorName() {
    // Returns a generator spec only when the API is forced and the user's additional options name
    // no generator of their own; otherwise it returns null.
    return CMakeGenerator.isAPIForced() &&
           !CMakeGenerator.hasUserSpecifiedGenerator(parameters.additionalOptions)
           ? CMakeGenerator.getGeneratorSpec(parameters.environment.getToolSet(), false)
           : null;
  }

  @Override
  protected void beforeGenerate(@NotNull Path generationDir) {
    super.beforeGenerate(generationDir);
    // Requests go under query, and CMake writes its answers under the sibling reply directory that
    // doLoadInfo reads.
    Path queryPath = generationDir.resolve(API_DIR_V_1 + "/query");
    try {
      // The query directory has to exist before the three entries are created inside it.
      CMakeGenerator.ensurePathExists(queryPath, true);
      createQueryIfMissing(queryPath, CODE_MODEL_V_2);
      createQueryIfMissing(queryPath, CACHE_V_2);
      createQueryIfMissing(queryPath, CMAKE_FILES_V_1);
    }
    catch (IOException | APIException e) {
      // The flag stops loadInfo from reporting a second error after this one, because loading will
      // then fail for lack of a reply.
      hasGenerationError = true;
      reportError(e);
    }
  }

  /**
   * Wraps the IOException in an APIException that names the query, so beforeGenerate reports a
   * single message for it.
   */
  private void createQueryIfMissing(Path queryDir, String query) throws APIException {
    try {
      CMakeGenerator.ensurePathExists(queryDir.resolve(query), false);
    }
    catch (IOException e) {
      fail("can not create " + query + " query: " + e.getLocalizedMessage());
    }
  }

  @Override
  protected void loadInfo(@NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo) {
    // Every failure except cancellation ends in the fallback below, so this method itself never
    // throws anything other than ProcessCanceledException.
    try {
      doLoadInfo(generationDir, commonInfo);
    }
    catch (ProcessCanceledException pce) {
      // Cancellation has to propagate; without this clause the Throwable catch would swallow it.
      throw pce;
    }
    catch (Throwable e) {
      // Skipped when beforeGenerate already reported a problem, so the user sees one error rather
      // than two.
      if (!hasGenerationError) {
        reportError(e);
      }
      List<CMakeProfileTargetInfo> infos = new ArrayList<>();

      // With no previous model the list stays empty, but myTargetInfos is still set to a non-null
      // collection.
      fillFromPreviousModel(infos, commonInfo);

      myTargetInfos = infos;
    }
  }

  /**
   * Copies into commonInfo the previous model's dependency files, header and resource files and
   * extensions, together with its project name. For each target it then turns every configuration
   * whose profile id matches this profile into an info. A target with several matching
   * configurations therefore yields several infos.
   */
  private void fillFromPreviousModel(@NotNull List<CMakeProfileTargetInfo> infos, @NotNull CMakeGenerator.CommonInfo commonInfo) {
    if (myPreviousModel == null) return;

    myPreviousModel.getCMakeDependencyFiles().forEach(commonInfo::addDependencyFile);
    myPreviousModel.getHeaderAndResourceFiles().forEach(commonInfo::addSourceFile);
    myPreviousModel.getFileExtensions().forEach(commonInfo::addExtension);

    myProjectName = myPreviousModel.getProjectName();

    for (CMakeTarget target : myPreviousModel.getTargets()) {
      List<CMakeConfiguration> configurations = target.getBuildConfigurations();
      for (CMakeConfiguration configuration : configurations) {
        if (configuration.getProfileId() == parameters.profileId) {
          CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(
            parameters.environment,
            myGenerator.getCMakeListsFile(),
            configuration.getConfigurationGenerationDir(),
            configuration.getConfigurationAndTargetGenerationDir(),
            target.getName(),
            configuration.getTargetType(),
            configuration.getGenerator(),
            configuration.getBuildType(),
            configuration.getBuildWorkingDir()
          );

          // New HashMap and ArrayList instances are used, so later changes to the info do not
          // reach the previous model's collections.
          info.sources = new HashMap<>(configuration.getSourcesMap());
          info.productFile = configuration.getProductFile();
          info.linkerFlags = new ArrayList<>(configuration.getLinkerFlags());
          info.perLanguageSettings = new HashMap<>(configuration.getPerLanguageSettingsMap());

          infos.add(info);
        }
      }
    }
  }

  /**
   * Works in a fixed order: the newest index, the generator name, the codemodel source and build
   * roots, the cmakeFiles inputs (dependencies and CUDA directories), the compilers and their
   * extensions, the configuration types from the cache, and finally the targets of the chosen
   * configuration. Any missing piece ends the load through fail.
   */
  private void doLoadInfo(@NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo) throws APIException {
    // From here on, every fail message is prefixed with the generation directory path; target
    // scopes are pushed on top of it further down.
    loggingScopes.addLast(generationDir.getPath());

    File replyDir = new File(generationDir, API_DIR_V_1 + "/reply");
    if (!replyDir.exists()) {
      fail("no reply dir found");
    }

    // listFiles returns null when replyDir is not a readable directory, which the next check
    // treats the same as finding no index files.
    File[] inds = replyDir.listFiles((dir, fileName) -> fileName.startsWith("index-"));
    if (inds == null || inds.length == 0) {
      fail("no index file found");
    }

    // Sorts by name in descending order, so inds[0] has the greatest name; with index-a.json and
    // index-b.json present, index-b.json is chosen.
    Arrays.sort(inds, (o1, o2) -> Comparing.compare(o2.getName(), o1.getName()));

    File indexFile = inds[0];
    JsonObject indexObj = loadJsonObject(indexFile);

    JsonObject cmakeObj = getJsonObject(indexObj, "cmake");
    JsonObject generatorObj = getJsonObject(cmakeObj, "generator");
    CMakeConfiguration.Generator generator = new CMakeConfiguration.Generator(getName(generatorObj), true);

    JsonObject reply = getJsonObject(indexObj, "reply");
    // Each entry of the reply object names its reply file in jsonFile, relative to replyDir.
    JsonObject cmInfoObj = getJsonObject(reply, CODE_MODEL_V_2);

    JsonObject codeModelObj = loadReplyFile(replyDir, cmInfoObj);

    JsonObject cmPaths = getJsonObject(codeModelObj, "paths");
    // Both roots are converted through the environment to local paths; relative paths found later
    // are resolved against them.
    String topLevelSourceDirPath = cmPaths.get("source").getAsString();
    File topLevelSourceDir = new File(parameters.environment.toLocalPath(topLevelSourceDirPath));

    String topLevelBuildDirPath = cmPaths.get("build").getAsString();
    File topLevelBuildDir = new File(parameters.environment.toLocalPath(topLevelBuildDirPath));

    JsonObject cmakeFiles = loadReplyFile(replyDir, getJsonObject(reply, CMAKE_FILES_V_1));

    // A canonical file set, so two spellings of the same directory count as one entry.
    Set<File> cudaFolders = FileCollectionFactory.createCanonicalFileSet();

    // CMake's own input files are skipped. Generated inputs matter only when they are CUDA pre-gen
    // files, in which case their directory is recorded. All other inputs are project files and
    // become dependency files. For example, a generated path ending in foo.cu.o.cmake.pre-gen adds
    // its parent directory to cudaFolders.
    for (JsonElement depElm : getJsonArray(cmakeFiles, "inputs")) {
      JsonObject depObj = depElm.getAsJsonObject();

      if (getBool(depObj, "isCMake")) {
        continue;
      }

      if (getBool(depObj, "isGenerated")) {
        @NlsSafe String path = depObj.get("path").getAsString();
        if (path.endsWith(".o.cmake.pre-gen") || path.endsWith(".obj.cmake.pre-gen")) {
          File cudaDir = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path).getParentFile();
          cudaFolders.add(cudaDir);
        }
      }
      else {
        String path = depObj.get("path").getAsString();
        if (path == null) {
          fail("no path for a file in " + CMAKE_FILES_V_1);
        }

        File depFile = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path);
        commonInfo.addDependencyFile(depFile);
      }
    }

    // Registers each extension listed for a language under that language, so CXX extensions map to
    // the CXX kind.
    Map<OCLanguageKind, CompilerInfo> compilers = readCompilerInfoMap(cmakeFiles, topLevelSourceDir);
    for (Map.Entry<OCLanguageKind, CompilerInfo> entry : compilers.entrySet()) {
      OCLanguageKind languageKind = entry.getKey();
      for (String extension : entry.getValue().extensions) {
        commonInfo.addExtension(extension, languageKind);
      }
    }

    // Checked with a direct get rather than getJsonObject, so a missing cache reply gets its own
    // message.
    JsonElement cacheElm = reply.get(CACHE_V_2);
    if (cacheElm == null) {
      fail("no " + CACHE_V_2 + " found");
    }
    JsonObject cache = loadReplyFile(replyDir, cacheElm.getAsJsonObject());

    List<String> types = null;
    // The value is a CMake list such as Debug;Release, which yields [Debug, Release]. The scan
    // stops at this entry, so entries after it are not examined.
    for (JsonElement entryElm : getJsonArray(cache, "entries")) {
      JsonObject entry = entryElm.getAsJsonObject();
      String name = getName(entry);

      if ("CMAKE_CUDA_HOST_COMPILER".equals(name)) {
        cudaHostCompiler = entry.get("value").getAsString();
      }

      if ("CMAKE_CONFIGURATION_TYPES".equals(name)) {
        String typesString = entry.get("value").getAsString();
        types = CMakeCacheFileParser.parseListValue(typesString);
        break;
      }
    }
    // Build types change only when the cache has CMAKE_CONFIGURATION_TYPES; otherwise the current
    // ones are kept.
    if (types != null) {
      setBuildTypes(types);
    }

    // Keyed by target name, so a later target with the same name replaces an earlier one.
    Map<String, CMakeProfileTargetInfo> targetInfos = CMakeGenerator.createOrderedTargetKeysMap();
    JsonArray cfgArray = getJsonArray(codeModelObj, "configurations");
    if (cfgArray.size() == 0) {
      fail("no configurations in " + CODE_MODEL_V_2);
    }

    // Shared by every target in this load and handed to resolveToExecutableOrGetFromCache, which
    // resolves compiler paths through it.
    Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache = new THashMap<>(2);

    // With a single configuration it is used whatever parameters.buildType says. With [Debug,
    // Release] and build type Release, Debug is skipped and Release is processed. A build type of
    // Default also takes the first configuration.
    boolean forceFirstConfig = cfgArray.size() == 1 || "Default".equals(parameters.buildType);
    for (JsonElement cfgElm : cfgArray) {
      JsonObject cfgObj = cfgElm.getAsJsonObject();
      JsonElement builtTypeName = cfgObj.get("name");
      if (builtTypeName == null) {
        fail("no configuration name");
      }
      String buildType = builtTypeName.getAsString();

      if (!forceFirstConfig && !parameters.buildType.equals(buildType)) {
        continue;
      }

      // An empty configuration name is recorded as Default.
      buildType = StringUtil.isEmpty(buildType) ? "Default" : buildType;
      // Read only once; later configurations, or a name the fallback already set, leave it
      // unchanged.
      if (myProjectName == null) {
        JsonArray projArray = getJsonArray(cfgObj, "projects");
        if (projArray.size() == 0) {
          fail("no projects in " + CODE_MODEL_V_2);
        }
        // The cast expects the first array element to be a JSON object.
        JsonObject projObj = (JsonObject)projArray.get(0);
        JsonElement projNameElm = projObj.get("name");
        if (projNameElm == null) {
          fail("no project name");
        }
        myProjectName = projNameElm.getAsString();
      }

      // Reset for each configuration; loadCudaInfo runs on the first target that is not provided
      // by the generator, and a configuration without such targets never parses CUDA data.
      Map<File, CMakeGenerator.CudaTargetInfo> cudaInfo = null;
      for (JsonElement targetElm : getJsonArray(cfgObj, "targets")) {
        String tgtFileName = getJsonFilePath(targetElm.getAsJsonObject());
        JsonObject tgtObject = loadReplyFile(replyDir, tgtFileName);
        // Targets the generator adds on its own are skipped and get no target info.
        if (getBool(tgtObject, "isGeneratorProvided")) {
          continue;
        }

        // Pushed so that failures inside loadTargetInfo name the target's reply file; it is popped
        // once the target has been stored.
        loggingScopes.addLast(tgtFileName);

        if (cudaInfo == null) {
          // load CUDA info only when a target actually needs it
          cudaInfo = loadCudaInfo(cudaFolders);
        }

        CMakeProfileTargetInfo target = loadTargetInfo(
          tgtObject, buildType, generator, topLevelSourceDir, topLevelBuildDir, compilers,
          commonInfo, cudaInfo, resolvedExecutableCache);
        targetInfos.put(target.targetName, target);

        loggingScopes.removeLast();
      }

      // go only with the first config
      if (forceFirstConfig) {
        break;
      }
    }

    // A values view of the name-keyed map, holding one info per distinct target name.
    myTargetInfos = targetInfos.values();

    loggingScopes.removeLast();
  }

  @NotNull
  private JsonArray getJsonArray(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String arrayName) throws APIException {
    // Gson returns null for an absent member, which becomes an APIException here. A member of
    // another type throws ClassCastException instead, which the Throwable catch in loadInfo
    // handles.
    JsonArray result = parentObj.getAsJsonArray(arrayName);
    if (result == null) {
      fail("no '" + arrayName + "' object found");
    }
    return result;
  }

  @NonNls
  @NotNull
  private JsonObject getJsonObject(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String objectName) throws APIException {
    // Same contract as getJsonArray, but for object members.
    JsonObject result = parentObj.getAsJsonObject(objectName);
    if (result == null) {
      fail("no '" + objectName + "' object found");
    }
    return result;
  }

  @NotNull
  private JsonObject loadReplyFile(@NotNull File replyDir, @NotNull JsonObject infoObj) throws APIException {
    // Follows the info object's jsonFile link and loads that file from the reply directory.
    String cmFileName = getJsonFilePath(infoObj);
    return loadReplyFile(replyDir, cmFileName);
  }

  @NotNull
  private JsonObject loadReplyFile(@NotNull File replyDir, String cmFileName) throws APIException {
    // Checks cancellation before and after the file is read and parsed, so a cancel is seen
    // without waiting for the next reply file.
    ProgressManager.checkCanceled();

    File cmFile = new File(replyDir, cmFileName);
    JsonObject cmObject = loadJsonObject(cmFile);

    ProgressManager.checkCanceled();

    return cmObject;
  }

  @NotNull
  private String getJsonFilePath(@NotNull JsonObject infoObj) throws APIException {
    // A missing jsonFile fails with the whole info object in the message, which makes it possible
    // to see which entry was malformed.
    JsonElement fileElm = infoObj.get("jsonFile");
    if (fileElm == null) {
      fail("no file path in " + infoObj);
    }
    return fileElm.getAsString();
  }

  @NotNull
  private Map<OCLanguageKind, CompilerInfo> readCompilerInfoMap(
    @NotNull JsonObject cmakeFiles,
    @NotNull File topLevelSourceDir
  ) throws APIException {
    // Every cmakeFiles input is checked, whatever its isCMake or isGenerated flags. Only names
    // that match COMPILER_FILE_PATTERN and map to a known language are parsed. A later file for
    // the same language replaces an earlier one, and a parse error fails the whole load.
    Map<OCLanguageKind, CompilerInfo> result = new HashMap<>();

    for (JsonElement input : getJsonArray(cmakeFiles, "inputs")) {
      String path = input.getAsJsonObject().get("path").getAsString();
      // Only the bare file name is matched, since the pattern is anchored at both ends; a path
      // such as 3.20/CMakeCCompiler.cmake gives the name CMakeCCompiler.cmake and the id C.
      String name = new File(path).getName();

      Matcher matcher = COMPILER_FILE_PATTERN.matcher(name);
      if (!matcher.find()) {
        continue;
      }

      String langID = matcher.group(1);
      // Ignore unknown languages
      OCLanguageKind kind = toLanguageKind(langID);
      if (kind == null) continue;

      // The path may be relative; it is resolved against the source root, as the other inputs are.
      File file = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path);
      try {
        CompilerInfo info = readCompilerInfo(file, langID);
        result.put(kind, info);
      }
      catch (CMakeException e) {
        fail("can't parse: " + file.getPath());
      }
    }

    return result;
  }

  @NotNull
  private CompilerInfo readCompilerInfo(@NotNull File file, @NotNull String langID) throws CMakeException, APIException {
    CMakeFile cmakeFile = parseCMakeFile(file);

    List<String> exePaths = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_COMPILER");
    if (exePaths.isEmpty()) {
      fail("no compiler exe for " + langID);
    }
    @NlsSafe String path = exePaths.get(0);

    List<String> ids = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_COMPILER_ID");
    if (ids.isEmpty()) {
      fail("no compiler ID for " + langID);
    }

    List<String> extensions = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_SOURCE_FILE_EXTENSIONS");
    if (extensions.isEmpty()) {
      fail("no extensions for " + langID);
    }

    List<String> implicitFrameworkDirs = readImplicitFrameworkDirs(langID, cmakeFile);

    @NlsSafe String id = ids.get(0);
    // Clang is checked in two steps: first for a clang-cl.exe path, then for an icx binary, and
    // the icx rule overrides. On a non-Windows host, /opt/intel/bin/icx with id Clang ends up as
    // GNU, while C:/LLVM/bin/clang-cl.exe becomes clang-cl.
    if (id.equals("Clang")) {
      if (path.endsWith("clang-cl.exe")) {
        id = "clang-cl";
      }

      // The directory and the extension are stripped, so both icx and icx.exe match.
      @NlsSafe String compilerName = FileUtil.getNameWithoutExtension(PathUtil.getFileName(path));
      if (compilerName.equals("icx")) {
        if (parameters.environment.getHostMachine().getOSType().equals(OSType.WIN)) {
          id = "MSVC";
        }
        else {
          id = "GNU";
        }
      }
    }
    else if (id.equals("Intel")) {
      // the Intel compiler is treated as MSVC on Windows and as GNU elsewhere
      if (parameters.environment.getHostMachine().getOSType().equals(OSType.WIN)) {
        id = "MSVC";
      }
      else {
        id = "GNU";
      }
    }
    else if (id.equals("NVIDIA")) {
      // Only an NVIDIA compiler file can set the host compiler here, and only when the variable
      // has at least one value.
      List<String> hostCompiler = getCMakeVariableValues(cmakeFile, "CMAKE_CUDA_HOST_COMPILER");
      if (hostCompiler != null && hostCompiler.size() > 0) {
        cudaHostCompiler = hostCompiler.get(0);
      }
    }

    return new CompilerInfo(CMakeCompiler.create(id), path, extensions, implicitFrameworkDirs);
  }

  @NotNull
  private List<String> readImplicitFrameworkDirs(@NotNull String langID, @NotNull CMakeFile cmakeFile) throws APIException {
    List<String> values = getCMakeVariableValues(cmakeFile, "CMAKE_" + langID + "_IMPLICIT_LINK_FRAMEWORK_DIRECTORIES");
    if (values.size() > 1) {
      fail("unexpected value for the implicit framework dirs: '" + values + "'");
    }
    List<String> result = new ArrayList<>();
    for (String value : values) {
      CMakeInterpreter.expandListArgument(value.trim(), result);
    }
    result.removeIf(s -> StringUtil.isEmptyOrSpaces(s));
    return result;
  }

  private static boolean getBool(@NotNull JsonObject depObj, @NotNull String flag) {
    // An absent flag counts as false; getAsBoolean requires the member to be a JSON primitive.
    JsonElement flagElm = depObj.get(flag);
    return flagElm != null && flagElm.getAsBoolean();
  }

  /**
   * One per language, built from that language's compiler file. The compiler path is kept exactly
   * as CMake wrote it and is only resolved to an executable in readCompileGroups.
   */
  private static final class CompilerInfo {
    @NotNull final CMakeCompiler compiler;
    @NotNull final String path;
    @NotNull final List<String> extensions;
    @NotNull final List<String> implicitFrameworkDirs;

    private CompilerInfo(
      @NotNull CMakeCompiler compiler,
      @NotNull String path,
      @NotNull List<String> extensions,
      @NotNull List<String> implicitFrameworkDirs
    ) {
      this.compiler = compiler;
      this.path = path;
      this.extensions = extensions;
      this.implicitFrameworkDirs = implicitFrameworkDirs;
    }
  }

  @Nullable
  private static CMakeGenerator.CudaTargetInfo getCudaInfoForCurrentTarget(
    @NotNull JsonObject target, @NotNull CPPEnvironment environment,
    @NotNull File topLevelSourceDir, @NotNull Map<File, CMakeGenerator.CudaTargetInfo> cudaInfo
  ) {
    JsonArray sourcesArray = target.getAsJsonArray("sources");
    if (sourcesArray == null || sourcesArray.size() < 1) {
      return null;
    }
    JsonObject currentTargetObj = sourcesArray.get(0).getAsJsonObject();
    if (currentTargetObj == null) {
      return null;
    }
    JsonElement pathElm = currentTargetObj.get("path");
    if (pathElm == null) {
      return null;
    }
    String sourcePath = pathElm.getAsString();
    // CUDA Modules are in the same folder as the source files.
    File sourceFileDir = CMakeGenerator.toLocalFile(environment, topLevelSourceDir, sourcePath).getParentFile();
    return sourceFileDir == null ? null : cudaInfo.get(sourceFileDir);
  }

  @NotNull
  private CMakeProfileTargetInfo loadTargetInfo(
    @NotNull JsonObject target,
    @NotNull String buildType,
    @NotNull CMakeConfiguration.Generator generator,
    @NotNull File topLevelSourceDir,
    @NotNull File topLevelBuildDir,
    @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
    @NotNull CMakeGenerator.CommonInfo commonInfo,
    @NotNull Map<File, CMakeGenerator.CudaTargetInfo> cudaInfo,
    @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache
  ) throws APIException {
    CPPEnvironment environment = parameters.environment;
    CidrCompilerSwitches.Format flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(environment);
    String targetName = getName(target);
    String targetType = target.get("type").getAsString();

    JsonElement traceElm = target.get("backtrace");
    // A target without a backtrace index starts from node 0.
    int traceNum = traceElm == null ? 0 : traceElm.getAsInt();
    JsonObject traceGraph = getJsonObject(target, "backtraceGraph");
    JsonArray traceNodes = getJsonArray(traceGraph, "nodes");
    if (traceNodes.size() == 0) {
      fail("no backtrace");
    }

    // Follows parent links to the root node. With nodes [{file:0}, {file:1, parent:0}] and
    // backtrace 1, the walk goes from node 1 to node 0, which has no parent, so file index 0 names
    // the defining file.
    JsonObject bottomNode = traceNodes.get(traceNum).getAsJsonObject();
    while (bottomNode != null && bottomNode.get("parent") != null) {
      int nodeNum = bottomNode.get("parent").getAsInt();
      bottomNode = traceNodes.get(nodeNum).getAsJsonObject();
    }
    if (bottomNode == null) {
      fail("can't find the bottom node");
    }

    int fileIdx = bottomNode.get("file").getAsInt();
    String filePath = getJsonArray(traceGraph, "files").get(fileIdx).getAsString();
    File cmakeFile = CMakeGenerator.toLocalFile(environment, topLevelSourceDir, filePath);
    if (!cmakeFile.exists()) {
      fail("no CMakeLists.txt file at " + cmakeFile.getPath());
    }
    // The defining file counts as a dependency even when cmakeFiles did not list it.
    commonInfo.addDependencyFile(cmakeFile);

    String relativeBuildDir = getJsonObject(target, "paths").get("build").getAsString();
    File buildDir = CMakeGenerator.toLocalFile(environment, topLevelBuildDir, relativeBuildDir);
    if (!buildDir.exists()) {
      fail("no build dir at " + buildDir.getPath());
    }

    // readCompileGroups fills this with the common per-language settings; CUDA entries are added
    // next, and the map is adjusted after the sources have been processed.
    Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings = new HashMap<>();
    List<CompileGroup> compileGroups = readCompileGroups(
      target, compilers, flagsFormat, commonLangSettings, buildDir, generator, resolvedExecutableCache);

    // A canonical map, so different spellings of one source path share a single entry.
    Map<File, CMakeFileSettings> sourcesMap = FileCollectionFactory.createCanonicalFileMap();

    CMakeGenerator.CudaTargetInfo cudaTargetInfo = getCudaInfoForCurrentTarget(target, environment, topLevelSourceDir, cudaInfo);
    addCudaCmakeTargets(cudaTargetInfo, commonLangSettings, sourcesMap);

    // Filled by getEffectiveLanguageKind while the sources are processed, then passed to
    // adjustLanguageSettingsMap below, so it has to be complete before that call.
    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds = new THashMap<>();

    for (JsonElement srcElm : getJsonArray(target, "sources")) {
      JsonObject src = srcElm.getAsJsonObject();

      // Generated sources are skipped completely and are not even registered with commonInfo.
      if (getBool(src, "isGenerated")) {
        continue;
      }

      String path = src.get("path").getAsString();
      File srcFile = CMakeGenerator.toLocalFile(environment, topLevelSourceDir, path);
      // Registered before the compile-group check, so sources without a compile group still count
      // as project files.
      commonInfo.addSourceFile(srcFile);

      JsonElement cgElm = src.get("compileGroupIndex");
      if (cgElm == null) {
        continue;
      }
      int cgIdx = cgElm.getAsInt();

      // A null entry is the placeholder readCompileGroups stores for a group whose language is
      // unknown; such files get no settings.
      CompileGroup group = compileGroups.get(cgIdx);
      if (group == null) {
        continue;
      }

      OCLanguageKind effectiveLangKind = getEffectiveLanguageKind(srcFile.getName(), group.languageKind, predef2GenKinds);
      // Holds only the flags and defines specific to the group; those shared by all groups of the
      // language sit in the per-language settings.
      CMakeFileSettings settings = new CMakeFileSettings(effectiveLangKind, null, group.leadFlags, group.flags, group.defines);
      sourcesMap.put(srcFile, settings);
    }

    // buildDir is passed both as the target's generation directory and as its working directory.
    CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(
      environment,
      cmakeFile,
      parameters.generationDir,
      buildDir,
      targetName,
      CMakeConfiguration.TargetType.fromString(targetType),
      generator,
      buildType,
      buildDir
    );

    info.productFile = readTargetProductFile(target, topLevelBuildDir, environment, info.targetName);
    // Utility targets are not reported when no product file is found.
    if (info.productFile == null && info.targetType != CMakeConfiguration.TargetType.UTILITY) {
      reportNoProductFile(info);
    }
    adjustLanguageSettingsMap(commonLangSettings, predef2GenKinds);
    info.perLanguageSettings = commonLangSettings;

    info.linkerFlags = readTargetLinkerFlags(target, flagsFormat);

    info.sources = sourcesMap;

    return info;
  }

  /**
   * The fragment lists hold raw strings taken from the reply. flags and defines are filled later
   * and contain only the parsed fragments that are not common to every group of the same language.
   */
  private static final class CompileGroup {
    @NotNull final OCLanguageKind languageKind;

    @NotNull final OCCompilerKind compilerKind;
    @NotNull final List<String> leadFlags;
    @NotNull final List<String> flagFragments;
    @NotNull final List<String> flags = new ArrayList<>();
    @NotNull final List<String> defineFragments;
    @NotNull final List<String> defines = new ArrayList<>();

    private CompileGroup(
      @NotNull OCLanguageKind languageKind,
      @NotNull OCCompilerKind compilerKind,
      @NotNull List<String> leadFlags,
      @NotNull List<String> flagFragments,
      @NotNull List<String> defineFragments
    ) {
      this.languageKind = languageKind;
      this.compilerKind = compilerKind;
      this.leadFlags = leadFlags;
      this.flagFragments = flagFragments;
      this.defineFragments = defineFragments;
    }
  }

  @NotNull
  private List<CompileGroup> readCompileGroups(
    @NotNull JsonObject target,
    @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
    @NotNull CidrCompilerSwitches.Format flagsFormat,
    @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
    @NotNull File buildWorkingDir,
    @NotNull CMakeConfiguration.Generator generator,
    @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache
  ) throws APIException {
    List<CompileGroup> compileGroups = new ArrayList<>();

    JsonElement cgsElm = target.get("compileGroups");
    if (cgsElm == null) {
      // A target without compile groups produces no per-language settings and an empty list.
      return compileGroups;
    }

    for (JsonElement cgElm : cgsElm.getAsJsonArray()) {
      JsonObject compileGroup = cgElm.getAsJsonObject();
      String langID = compileGroup.get("language").getAsString();
      OCLanguageKind kind = toLanguageKind(langID);
      if (kind == null) {
        compileGroups.add(null);
        continue;
      }

      JsonObject sysrootObj = compileGroup.getAsJsonObject("sysroot");
      CidrSwitchBuilder builder = new CidrSwitchBuilder();
      if (sysrootObj != null) {
        String sysroot = sysrootObj.get("path").getAsString();
        // The sysroot becomes a lead flag placed ahead of the other flags of the group.
        builder.addSingleRaw("--sysroot=" + sysroot);
      }
      List<String> leadFlags = new ArrayList<>(builder.build().getList(flagsFormat));

      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      OCCompilerKind compilerKind = compilerInfo.compiler.getCompilerKind();
      CompilerSpecificSwitchBuilder incFlagBuilder = createSwitchBuilder(compilerKind);
      if (!generator.name.contains("Visual")) {
        // non-Visual Studio generators get POSIX-style search path flags
        incFlagBuilder.withPosixSearchPathFlags();
      }

      JsonElement includesElm = compileGroup.get("includes");
      if (includesElm != null) {
        // Seeded with the compiler's implicit framework directories, so those are never added
        // again. Each other parent directory is added at most once per group.
        Set<String> addedFrameworkDirs = new HashSet<>(compilerInfo.implicitFrameworkDirs);
        for (JsonElement incElm : includesElm.getAsJsonArray()) {
          JsonObject include = incElm.getAsJsonObject();
          boolean isSystem = getBool(include, "isSystem");

          String path = include.get("path").getAsString();
          File incFile = new File(path);
          // On macOS an include path such as /Lib/Foo.framework becomes the framework search path
          // /Lib; a later /Lib/Bar.framework adds nothing more.
          if (SystemInfo.isMac && incFile.isDirectory() && incFile.getName().endsWith(".framework")) {
            String searchPath = incFile.getParent();
            if (addedFrameworkDirs.add(searchPath)) {
              incFlagBuilder = isSystem ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath) :
                               incFlagBuilder.withFrameworkSearchPath(searchPath);
            }
            continue;
          }
          incFlagBuilder = isSystem ? incFlagBuilder.withSystemIncludePath(path) :
                           incFlagBuilder.withIncludePath(path);
        }
      }
      // The rendered include flags and the raw command fragments end up in one list and are
      // compared as whole strings in the intersection below.
      List<String> flagFragments = new ArrayList<>(incFlagBuilder.build().getList(flagsFormat));

      JsonElement ccfElm = compileGroup.get("compileCommandFragments");
      if (ccfElm != null) {
        JsonArray compileCodeFrags = ccfElm.getAsJsonArray();
        for (JsonElement frag : compileCodeFrags) {
          String fragText = frag.getAsJsonObject().get("fragment").getAsString();
          flagFragments.add(fragText);
        }
      }

      ArrayList<String> defineFragments = new ArrayList<>();
      JsonElement definesElm = compileGroup.get("defines");
      if (definesElm != null) {
        for (JsonElement defElm : definesElm.getAsJsonArray()) {
          String define = defElm.getAsJsonObject().get("define").getAsString();
          defineFragments.add(define);
        }
      }
      compileGroups.add(new CompileGroup(kind, compilerKind, leadFlags, flagFragments, defineFragments));
    }

    // LinkedHashSet keeps the order of the first group, so common flags come out in that order.
    THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonFlags = new THashMap<>();
    THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonDefines = new THashMap<>();
    // collect the 'common' set of flags for each compile lang
    for (CompileGroup group : compileGroups) {
      // Placeholders for unknown languages take no part in the intersection.
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;
      // Example: one group has [-I/a, -O2] and another [-I/a, -g]; the common set is {-I/a}, and
      // the second pass assigns -O2 to the first group and -g to the second.
      updateCommon(langToCommonFlags, kind, group.flagFragments);
      updateCommon(langToCommonDefines, kind, group.defineFragments);
    }

    // process flags that are different from the common set
    for (CompileGroup group : compileGroups) {
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;

      // parse compilation flags
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      // Only fragments outside the common set are parsed, and the result is appended to this
      // group's flags.
      processUnique(langToCommonFlags, kind, group.flagFragments,
                    fragment -> group.flags.addAll(readCompilerFlags(fragment, flagsFormat, compilerInfo.compiler)));

      // parse defines
      CompilerSpecificSwitchBuilder defFlagBuilder = createSwitchBuilder(group.compilerKind);
      processUnique(langToCommonDefines, kind, group.defineFragments, fragment -> defFlagBuilder.withMacro(fragment));
      // Defines are rendered with the switch builder of the group's own compiler kind.
      List<String> groupDefines = defFlagBuilder.buildRaw();

      group.defines.addAll(groupDefines);
    }

    // create and attach common flags
    for (Map.Entry<OCLanguageKind, LinkedHashSet<String>> entry : langToCommonFlags.entrySet()) {
      OCLanguageKind kind = entry.getKey();
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      LinkedHashSet<String> commonFlagFrags = entry.getValue();

      ArrayList<@NlsSafe String> commonFlags = new ArrayList<>();
      for (String frag : commonFlagFrags) {
        commonFlags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler));
      }

      // For CUDA, -ccbin=<host compiler> is appended only when the common flags give none and a
      // host compiler is known.
      boolean hasCCBinFlag = NVCCCompiler.Companion.getCCBinOption(commonFlags) != null;
      if (kind.isCuda() && !hasCCBinFlag && !StringUtil.isEmptyOrSpaces(cudaHostCompiler)) {
        commonFlags.add("-ccbin=" + cudaHostCompiler);
      }

      CompilerSpecificSwitchBuilder defineBuilder = createSwitchBuilder(getCompilerInfo(compilers, kind).compiler.getCompilerKind());

      // Never null, because the first pass fills both maps with the same language keys.
      LinkedHashSet<String> commonDefineFrags = langToCommonDefines.get(kind);
      for (String define : commonDefineFrags) {
        defineBuilder.withMacro(define);
      }
      List<String> commonDefines = defineBuilder.buildRaw();

      // The pair's first element is an error message and its second the resolved path; any error
      // ends the whole load.
      Pair<String, String> result = resolveToExecutableOrGetFromCache(
        compilerInfo.path, buildWorkingDir, parameters.environment, resolvedExecutableCache
      );

      String errorMessage = result.first;
      if (errorMessage != null) {
        return fail(errorMessage);
      }

      String effectiveCompilerPath = result.second;

      settingsMap.put(kind, new CMakeConfigurationSettings(
        compilerInfo.compiler,
        new File(effectiveCompilerPath),
        commonFlags,
        commonDefines
      ));
    }

    return compileGroups;
  }

  @NotNull
  private static List<String> readCompilerFlags(
    @NotNull String flagStr,
    @NotNull CidrCompilerSwitches.Format flagsFormat,
    @NotNull CMakeCompiler compiler
  ) {
    // fixPchSwitches receives a new ArrayList copy rather than the list returned by parseArgs.
    List<String> flags = CidrSwitchBuilder.parseArgs(flagStr, flagsFormat);

    List<String> mutableFlags = new ArrayList<>(flags);
    List<String> fixed = compiler.getCompilerKind().fixPchSwitches(mutableFlags);
    return fixed;
  }

  @NotNull
  private CompilerInfo getCompilerInfo(@NotNull Map<OCLanguageKind, CompilerInfo> compilers, @NotNull OCLanguageKind kind)
    throws APIException {
    CompilerInfo compilerInfo = compilers.get(kind);
    // Fails when a compile group uses a language for which no compiler file was read.
    if (compilerInfo == null) {
      fail("no compiler found for " + kind);
    }
    return compilerInfo;
  }

  @NotNull
  private CompilerSpecificSwitchBuilder createSwitchBuilder(@NotNull OCCompilerKind compilerKind) throws APIException {
    CompilerSpecificSwitchBuilder result = compilerKind.getSwitchBuilder(new CidrSwitchBuilder());
    // Compiler kinds without a switch builder fail the load.
    if (result == null) fail("can't create a flag builder for " + compilerKind);
    return result;
  }

  @NotNull
  private Map<File, CMakeGenerator.CudaTargetInfo> loadCudaInfo(@NotNull Set<File> cudaFolders) throws APIException {
    // One CudaTargetInfo per pre-gen directory; if any directory cannot be parsed, the whole load
    // fails.
    Map<File, CMakeGenerator.CudaTargetInfo> cudaInfo = FileCollectionFactory.createCanonicalFileMap();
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

  private static void processUnique(
    @NotNull THashMap<OCLanguageKind, LinkedHashSet<String>> commonSettings,
    @NotNull OCLanguageKind kind,
    @NotNull List<String> fragments,
    @NotNull Consumer<String> action
  ) {
    // Applies the action to each fragment missing from the common set, in the group's own order;
    // updateCommon must already have registered the kind.
    LinkedHashSet<String> commonFrags = commonSettings.get(kind);
    for (String frag : fragments) {
      if (!commonFrags.contains(frag)) {
        action.accept(frag);
      }
    }
  }

  private static void updateCommon(
    THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonFlags,
    OCLanguageKind kind,
    List<String> groupFragments
  ) {
    // The first group of a language sets the starting set, and each later group keeps only the
    // fragments it shares with it. Duplicates inside one group collapse into one entry.
    LinkedHashSet<String> commonFlags = langToCommonFlags.get(kind);
    if (commonFlags == null) {
      commonFlags = new LinkedHashSet<>(groupFragments);
      langToCommonFlags.put(kind, commonFlags);
    }
    else {
      commonFlags.retainAll(groupFragments);
    }
  }

  @NotNull
  private static List<String> readTargetLinkerFlags(@NotNull JsonObject target, CidrCompilerSwitches.Format flagsFormat) {
    // A missing link object or missing fragments give an empty list; otherwise all link fragments
    // are parsed and joined in order.
    JsonElement linkElm = target.get("link");
    if (linkElm == null) {
      return Collections.emptyList();
    }
    JsonElement fragmentsElm = linkElm.getAsJsonObject().get("commandFragments");
    if (fragmentsElm == null) {
      return Collections.emptyList();
    }
    List<String> allFlags = new ArrayList<>();
    for (JsonElement fragment : (JsonArray)fragmentsElm) {
      String flagsText = fragment.getAsJsonObject().get("fragment").getAsString();
      List<String> flags = CidrSwitchBuilder.parseArgs(flagsText, flagsFormat);
      allFlags.addAll(flags);
    }
    return allFlags;
  }

  @Nullable
  private File readTargetProductFile(
    @NotNull JsonObject target,
    @NotNull File topLevelBuildDir,
    @NotNull CPPEnvironment environment,
    @NotNull String targetName
  ) {
    // The generator can force "not found" for a given target and profile pair, and the info is
    // then built without a product file.
    boolean emulateNotFound = myGenerator.shouldEmulateProductNotFoundForTargetAndProfile(Pair.create(targetName, parameters.profileName));
    if (emulateNotFound) {
      return null;
    }

    JsonArray artifacts = target.getAsJsonArray("artifacts");
    // The first artifact's path is resolved against the build root, so bin/app becomes
    // <build>/bin/app. With no artifacts, a file named after the target directly under the build
    // root is returned.
    if (artifacts != null && artifacts.size() > 0) {
      String path = artifacts.get(0).getAsJsonObject().get("path").getAsString();
      return CMakeGenerator.toLocalFile(environment, topLevelBuildDir, path);
    }
    return CMakeGenerator.toLocalFile(environment, topLevelBuildDir, targetName);
  }

  private void reportError(@NotNull Throwable error) {
    // Logs the error and also sends it to the listener as an ERROR message with a fixed "CMake
    // File API: " prefix.
    CPPLog.LOG.info(error);
    parameters.listener.message(new CMakeMessage(CMakeMessage.MessageLevel.ERROR, null, null,
                                                 "CMake File API: " + error.getLocalizedMessage()));
  }

  @NotNull
  private JsonObject loadJsonObject(@NotNull File file) throws APIException {
    JsonObject indexObj = null;
    try {
      String indexContents = FileUtil.loadFile(file);
      // Gson returns null for empty content, which then fails. Malformed JSON throws Gson's
      // JsonSyntaxException, which is not caught here and reaches loadInfo's Throwable catch.
      indexObj = new Gson().fromJson(indexContents, JsonObject.class);
      if (indexObj == null) {
        fail("failed to load from '" + file.getPath() + "'. ");
      }
    }
    catch (IOException e) {
      fail(e.getLocalizedMessage());
    }
    return indexObj;
  }

  /**
   * A stack of context strings; doLoadInfo pushes the generation directory and each target's reply
   * file, and every fail message starts with them.
   */
  private final Deque<String> loggingScopes = new ArrayDeque<>();

  @NotNull
  private String getErrorScopeString() {
    // With scopes [/b, target-app.json], the reason "no backtrace" becomes "/b: target-app.json:
    // no backtrace"; with no scopes the reason is used unchanged.
    return loggingScopes.isEmpty() ? "" : StringUtil.join(loggingScopes, ": ") + ": ";
  }

  @Contract("_ -> fail")
  private <T> T fail(@NonNls @NotNull String reason) throws APIException {
    throw new APIException(getErrorScopeString() + reason);
  }

  @Contract("_ -> fail")
  private void fail(@NotNull Throwable cause) throws APIException {
    throw new APIException(getErrorScopeString() + cause.getLocalizedMessage(), cause);
  }

  /**
   * A checked exception for all File API problems; it is reported by beforeGenerate or caught by
   * loadInfo.
   */
  private static class APIException extends Exception {
    APIException(String reason) {
      super(reason);
    }

    APIException(String reason, Throwable cause) {
      super(reason, cause);
    }
  }

  @NotNull
  private static String getName(@NotNull JsonObject target) {
    // Expects a "name" member; without one, get returns null and the call throws a
    // NullPointerException.
    return target.get("name").getAsString();
  }

  @Override
  public @Nullable String getProjectName() {
    return myProjectName;
  }

  @NotNull
  @Override
  public Collection<? extends CMakeProfileTargetInfo> getTargetInfos() {
    // Null until loadInfo has run; afterwards it holds the loaded targets or the fallback list.
    return myTargetInfos;
  }
}
