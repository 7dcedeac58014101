/*
 * Drives CMake's file API for one profile generation. Before CMake runs, it places query entries
 * for the codemodel, cache and cmakeFiles object kinds under the generation directory. Afterwards
 * it reads the newest reply index and the JSON reply files it names. From these it collects
 * dependency and source files, extensions, CUDA folders, compilers, build types, the project name
 * and one CMakeProfileTargetInfo per target, which getProjectName and getTargetInfos expose. A
 * target's compile groups are split into flags shared by every group of a language, kept per
 * language, and the rest, kept per source file. Any load failure is reported once and replaced by
 * the previous model's targets for this profile.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionException;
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
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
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
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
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
 * State is filled by loadInfo. The replies it reads exist only if beforeGenerate created the
 * queries before CMake ran in the same generation directory.
 */
public final class CMakeApiProfileGenerationResult extends CMakeProfileGenerationResult {
  /**
   * File API root, resolved against the generation directory; the query and reply subdirectories
   * live under it.
   */
  @NlsSafe
  private static final String API_DIR_V_1 = ".cmake/api/v1";
  /**
   * The three query names must match object kinds CMake answers, because the reply index is looked
   * up by these same keys.
   */
  @NlsSafe
  private static final String CODE_MODEL_V_2 = "codemodel-v2";
  @NlsSafe
  private static final String CACHE_V_2 = "cache-v2";
  @NlsSafe
  private static final String CMAKE_FILES_V_1 = "cmakeFiles-v1";
  /**
   * Matches the per-language compiler files CMake writes, capturing the language ID, e.g.
   * "CMakeCXXCompiler.cmake" gives "CXX". Anchors keep names with extra prefixes or suffixes out.
   */
  private static final Pattern COMPILER_FILE_PATTERN = Pattern.compile("^CMake(\\w+)Compiler.cmake$");

  /**
   * Fallback source: when loading the replies fails, its targets for the current profile are used
   * instead.
   */
  @Nullable
  CMakeModel myPreviousModel;

  /**
   * Taken from the previous model on fallback, otherwise from the first project of the first
   * processed configuration.
   */
  @Nullable
  private String myProjectName;
  /**
   * Null until loadInfo runs; loadInfo assigns it on both the success and the fallback path.
   */
  private Collection<CMakeProfileTargetInfo> myTargetInfos;
  /**
   * Filled from the NVIDIA compiler file and from the cache entry, and appended as -ccbin to
   * common CUDA flags that lack one.
   */
  @Nullable
  private String cudaHostCompiler;
  /**
   * Stack of context strings (generation dir, then the current target reply file) that fail()
   * joins into the message prefix.
   */
  private final Deque<String> loggingScopes = new ArrayDeque<>();

  public CMakeApiProfileGenerationResult(@NotNull CMakeGenerator generator, @NotNull CMakeGenerator.Parameters parameters,
                                         @Nullable CMakeModel previousModel) {
    super(generator, parameters);
    myPreviousModel = previousModel;
  }

  @Override
  protected @Nullable String getCMakeGeneratorName() {
    // A generator spec from the tool set is supplied only when the API is forced and the user's
    // additional options name no generator; otherwise null is returned.
    if (CMakeGenerator.isAPIForced() && !CMakeGenerator.hasUserSpecifiedGenerator(parameters.additionalOptions)) {
      return CMakeGenerator.getGeneratorSpec(parameters.environment.getToolSet(), false);
    }
    return null;
  }

  @Override
  protected void beforeGenerate(@NotNull Path generationDir) {
    super.beforeGenerate(generationDir);

    // CMake's file API scans this query directory during generation and writes a reply for each
    // requested object kind, which loadInfo later reads.
    Path queryPath = generationDir.resolve(API_DIR_V_1 + "/query");

    try {
      // The boolean argument differs from the one used for each query entry below; the directory
      // itself is created first so the entries have a parent.
      CMakeGenerator.ensurePathExists(queryPath, true);
      createQueryIfMissing(queryPath, CODE_MODEL_V_2);
      createQueryIfMissing(queryPath, CACHE_V_2);
      createQueryIfMissing(queryPath, CMAKE_FILES_V_1);
    }
    catch (IOException | APIException e) {
      // Marks the error as already reported, so loadInfo does not report the follow-up load
      // failure a second time.
      hasGenerationError = true;
      reportError(e);
    }
  }

  /**
   * Existing entries are left as they are; an IOException is turned into an APIException carrying
   * the current scope prefix.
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
    try {
      // All reply parsing happens inside doLoadInfo, so any exception, including JSON or null
      // errors, lands in the handlers below.
      doLoadInfo(generationDir, commonInfo);
    }
    catch (ProcessCanceledException pce) {
      // Cancellation is rethrown rather than treated as a load error, so it neither reports an
      // error nor falls back to the previous model.
      throw pce;
    }
    catch (Throwable e) {
      if (!hasGenerationError) {
        reportError(e);
      }
      // On any other failure the result is rebuilt from the previous model; with no previous model
      // the target list stays empty.
      ArrayList<CMakeProfileTargetInfo> infos = new ArrayList<CMakeProfileTargetInfo>();
      fillFromPreviousModel(infos, commonInfo);
      myTargetInfos = infos;
    }
  }

  /**
   * Copies dependency files, header/resource files, extensions and the project name into the
   * current result. Then, for every target, one info per configuration whose profile id matches
   * this generation's profile.
   */
  private void fillFromPreviousModel(@NotNull List<CMakeProfileTargetInfo> infos, @NotNull CMakeGenerator.CommonInfo commonInfo) {
    if (myPreviousModel == null) {
      return;
    }
    myPreviousModel.getCMakeDependencyFiles().forEach(commonInfo::addDependencyFile);
    myPreviousModel.getHeaderAndResourceFiles().forEach(commonInfo::addSourceFile);
    myPreviousModel.getFileExtensions().forEach(commonInfo::addExtension);

    myProjectName = myPreviousModel.getProjectName();
    for (CMakeTarget target : myPreviousModel.getTargets()) {
      List<CMakeConfiguration> configurations = target.getBuildConfigurations();
      for (CMakeConfiguration configuration : configurations) {
        // A target configured for several profiles contributes only its configuration for the
        // current profile.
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
            configuration.getBuildWorkingDir());

          // Maps and lists are wrapped in new collections so later changes to the info do not
          // write through to the previous model's containers.
          info.sources = new HashMap<File, CMakeFileSettings>(configuration.getSourcesMap());
          info.productFile = configuration.getProductFile();
          info.linkerFlags = new ArrayList<String>(configuration.getLinkerFlags());
          info.perLanguageSettings = new HashMap<OCLanguageKind, CMakeConfigurationSettings>(configuration.getPerLanguageSettingsMap());
          infos.add(info);
        }
      }
    }
  }

  private void doLoadInfo(@NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo) throws APIException {
    // Pushed first so every failure message below starts with the generation directory; popped
    // only at the end of a successful load.
    loggingScopes.addLast(generationDir.getPath());

    File replyDir = new File(generationDir, API_DIR_V_1 + "/reply");
    if (!replyDir.exists()) {
      fail("no reply dir found");
    }

    // CMake may leave several index files; only files whose name starts with "index-" are
    // candidates.
    File[] inds = replyDir.listFiles((dir, fileName) -> fileName.startsWith("index-"));
    if (inds == null || inds.length == 0) {
      fail("no index file found");
    }

    // take the index file whose name sorts last
    Arrays.sort(inds, (o1, o2) -> Comparing.compare(o2.getName(), o1.getName()));
    File indexFile = inds[0];
    JsonObject indexObj = loadJsonObject(indexFile);
    JsonObject cmakeObj = getJsonObject(indexObj, "cmake");
    JsonObject generatorObj = getJsonObject(cmakeObj, "generator");
    // The generator name from the index decides Xcode handling, include flag style and is stored
    // on every target info.
    CMakeConfiguration.Generator generator = new CMakeConfiguration.Generator(getName(generatorObj), true);

    JsonObject reply = getJsonObject(indexObj, "reply");
    JsonObject cmInfoObj = getJsonObject(reply, CODE_MODEL_V_2);

    // The index only names the codemodel reply file; loadReplyFile resolves its "jsonFile" entry
    // against the reply directory.
    JsonObject codeModelObj = loadReplyFile(replyDir, cmInfoObj);
    JsonObject cmPaths = getJsonObject(codeModelObj, "paths");

    @NlsSafe String topLevelSourceDirPath = cmPaths.get("source").getAsString();
    // Reply paths are in the environment's terms (for example a remote or WSL path) and are mapped
    // to local paths before use.
    File topLevelSourceDir = new File(parameters.environment.toLocalPath(topLevelSourceDirPath));

    @NlsSafe String topLevelBuildDirPath = cmPaths.get("build").getAsString();
    File topLevelBuildDir = new File(parameters.environment.toLocalPath(topLevelBuildDirPath));

    JsonObject cmakeFiles = loadReplyFile(replyDir, getJsonObject(reply, CMAKE_FILES_V_1));

    for (JsonElement depElm : getJsonArray(cmakeFiles, "inputs")) {
      JsonObject depObj = depElm.getAsJsonObject();
      // Inputs CMake itself ships are skipped; they are neither dependencies nor CUDA folders.
      if (getBool(depObj, "isCMake")) {
        continue;
      }

      if (getBool(depObj, "isGenerated")) {
        @NlsSafe String path = depObj.get("path").getAsString();
        // A generated input ending in .o.cmake.pre-gen or .obj.cmake.pre-gen marks a CUDA object;
        // its parent directory is recorded as a CUDA folder, later read by loadTargetInfo for
        // every target.
        if (path.endsWith(".o.cmake.pre-gen") || path.endsWith(".obj.cmake.pre-gen")) {
          File cudaDir = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path).getParentFile();
          commonInfo.addCudaFolder(cudaDir);
        }
      } else {
        String path = depObj.get("path").getAsString();
        if (path == null) {
          fail("no path for a file in " + CMAKE_FILES_V_1);
        }
        // Non-generated inputs are mapped against the top-level source directory, so relative
        // paths in the reply resolve there.
        File depFile = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path);
        commonInfo.addDependencyFile(depFile);
      }
    }

    // Read from the same inputs list; languages without a known language kind do not appear in the
    // map.
    Map<OCLanguageKind, CompilerInfo> compilers =
      readCompilerInfoMap(cmakeFiles, topLevelSourceDir);

    for (Map.Entry<OCLanguageKind, CompilerInfo> entry : compilers.entrySet()) {
      OCLanguageKind languageKind = entry.getKey();
      // Each compiler path is recorded in the inherited environment state, and each of its source
      // extensions is mapped to the language kind.
      environmentStateBuilder.withCompiler(entry.getValue().path);
      for (String extension : entry.getValue().extensions) {
        commonInfo.addExtension(extension, languageKind);
      }
    }

    // Missing cache reply is a hard failure, unlike the "inputs" lookups which go through
    // getJsonArray.
    JsonElement cacheElm = reply.get(CACHE_V_2);
    if (cacheElm == null) {
      fail("no " + CACHE_V_2 + " found");
    }

    JsonObject cache = loadReplyFile(replyDir, cacheElm.getAsJsonObject());

    for (JsonElement entryElm : getJsonArray(cache, "entries")) {
      // Every CMAKE_OSX_SYSROOT entry is passed on; with several, the last one is the final call.
      if ("CMAKE_OSX_SYSROOT".equals(getName(entryElm.getAsJsonObject()))) {
        environmentStateBuilder.withOsxRoot(entryElm.getAsJsonObject().get("value").getAsString());
      }
    }
    // Xcode generators also record the xcode-select location, or null when none is found.
    if (generator.name.equals(CMakeGeneratorType.XCODE.INSTANCE.getName())) {
      File xcodeSelect = CidrToolsUtil.getXcodeSelect(parameters.environment, null);
      environmentStateBuilder.withXcode(xcodeSelect == null ? null : xcodeSelect.getPath());
    }

    List<String> types = null;
    for (JsonElement entryElm : getJsonArray(cache, "entries")) {
      JsonObject entry = entryElm.getAsJsonObject();
      String name = getName(entry);
      // Because this scan runs after readCompilerInfoMap, a host compiler found here replaces one
      // read from the CUDA compiler file.
      if ("CMAKE_CUDA_HOST_COMPILER".equals(name)) {
        cudaHostCompiler = entry.get("value").getAsString();
      }
      if ("CMAKE_CONFIGURATION_TYPES".equals(name)) {
        String typesString = entry.get("value").getAsString();
        // The value is a CMake list, e.g. "Debug;Release" becomes the build types Debug and
        // Release; without the entry the build types are left unchanged.
        types = CMakeCacheFileParser.parseListValue(typesString);
        break;
      }
    }
    if (types != null) {
      setBuildTypes(types);
    }

    // Keyed by target name, so a second target with the same name in a later configuration
    // replaces the first.
    Map<String, CMakeProfileTargetInfo> targetInfos = CMakeGenerator.createOrderedTargetKeysMap();

    JsonArray cfgArray = getJsonArray(codeModelObj, "configurations");
    if (cfgArray.size() == 0) {
      fail("no configurations in " + CODE_MODEL_V_2);
    }
    // With one configuration, or a "Default" build type, the first configuration is taken whatever
    // its name. Otherwise only configurations named like parameters.buildType are read: for
    // ["Debug","Release"] and build type Release, Debug is skipped; with no match no target is
    // loaded.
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
      // An empty configuration name is stored as "Default".
      buildType = StringUtil.isEmpty(buildType) ? "Default" : buildType;

      // Only the first processed configuration supplies the name, and only when none was set
      // before.
      if (myProjectName == null) {
        JsonArray projArray = getJsonArray(cfgObj, "projects");
        if (projArray.size() == 0) {
          fail("no projects in " + CODE_MODEL_V_2);
        }
        JsonObject projObj = (JsonObject) projArray.get(0);
        JsonElement projNameElm = projObj.get("name");
        if (projNameElm == null) {
          fail("no project name");
        }
        myProjectName = projNameElm.getAsString();
      }

      for (JsonElement targetElm : getJsonArray(cfgObj, "targets")) {
        // Each target's details sit in its own reply file, named by the target's "jsonFile" entry.
        String tgtFileName = getJsonFilePath(targetElm.getAsJsonObject());
        JsonObject tgtObject = loadReplyFile(replyDir, tgtFileName);
        // Targets the generator adds itself are skipped and never reach the target map.
        if (getBool(tgtObject, "isGeneratorProvided")) {
          continue;
        }
        // The target reply file name is added to the scope, so failures read like "<generation
        // dir>: <target file>: no backtrace".
        loggingScopes.addLast(tgtFileName);
        CMakeProfileTargetInfo target = loadTargetInfo(tgtObject, buildType, generator, topLevelSourceDir, topLevelBuildDir, compilers, commonInfo);
        targetInfos.put(target.targetName, target);
        loggingScopes.removeLast();
      }

      if (forceFirstConfig) {
        // only the target list of the first configuration is used
        break;
      }
    }

    // Values keep the map's key order from createOrderedTargetKeysMap, not the reply order.
    myTargetInfos = targetInfos.values();

    loggingScopes.removeLast();
  }

  /**
   * Turns a missing or non-array member into an APIException naming the member, instead of a null
   * returned to the caller.
   */
  private @NotNull JsonArray getJsonArray(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String arrayName)
    throws APIException {
    JsonArray result = parentObj.getAsJsonArray(arrayName);
    if (result == null) {
      fail("no '" + arrayName + "' object found");
    }
    return result;
  }

  private @NotNull @NonNls JsonObject getJsonObject(@NonNls @NotNull JsonObject parentObj, @NonNls @NotNull String objectName)
    throws APIException {
    JsonObject result = parentObj.getAsJsonObject(objectName);
    if (result == null) {
      fail("no '" + objectName + "' object found");
    }
    return result;
  }

  /**
   * Two steps: the info object's "jsonFile" gives a name relative to the reply directory, which
   * the overload below loads.
   */
  private @NotNull JsonObject loadReplyFile(@NotNull File replyDir, @NotNull JsonObject infoObj) throws APIException {
    String cmFileName = getJsonFilePath(infoObj);
    return loadReplyFile(replyDir, cmFileName);
  }

  private @NotNull JsonObject loadReplyFile(@NotNull File replyDir, String cmFileName) throws APIException {
    // Cancellation is checked before and after reading, so a cancelled generation stops between
    // reply files.
    ProgressManager.checkCanceled();

    File cmFile = new File(replyDir, cmFileName);
    JsonObject cmObject = loadJsonObject(cmFile);
    ProgressManager.checkCanceled();
    return cmObject;
  }

  /**
   * Every reply reference in the index and codemodel carries its file in "jsonFile"; without it
   * the load fails with the whole object in the message.
   */
  private @NotNull String getJsonFilePath(@NotNull JsonObject infoObj) throws APIException {
    JsonElement fileElm = infoObj.get("jsonFile");
    if (fileElm == null) {
      fail("no file path in " + infoObj);
    }
    return fileElm.getAsString();
  }

  private @NotNull Map<OCLanguageKind, CompilerInfo> readCompilerInfoMap(@NotNull JsonObject cmakeFiles,
                                                                         @NotNull File topLevelSourceDir)
    throws APIException {
    Map<OCLanguageKind, CompilerInfo> result = new HashMap<OCLanguageKind, CompilerInfo>();
    for (JsonElement input : getJsonArray(cmakeFiles, "inputs")) {
      // Only the file name is matched, so directories in the path do not matter.
      String path = input.getAsJsonObject().get("path").getAsString();
      String name = new File(path).getName();
      Matcher matcher = COMPILER_FILE_PATTERN.matcher(name);
      // Each matching file replaces an earlier entry for the same language kind; a parse failure
      // of any matched file fails the load.
      if (matcher.find()) {
        String langID = matcher.group(1);
        OCLanguageKind kind = toLanguageKind(langID);
        if (kind == null) {
          continue;
        }
        File file = CMakeGenerator.toLocalFile(parameters.environment, topLevelSourceDir, path);
        try {
          CompilerInfo info = readCompilerInfo(file, langID);
          result.put(kind, info);
        } catch (CMakeException e) {
          fail("can't parse: " + file.getPath());
        }
      }
    }
    return result;
  }

  /**
   * Each of the compiler path, ID and extension variables must have at least one value; only the
   * first value of the path and ID is used. The ID then selects the CMakeCompiler.
   */
  private @NotNull CompilerInfo readCompilerInfo(@NotNull File file, @NotNull String langID) throws CMakeException, APIException {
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
    // Clang with a path ending in clang-cl.exe becomes "clang-cl". A Clang whose file name without
    // extension is icx, e.g. "icx.exe", becomes MSVC on Windows hosts and GNU elsewhere, replacing
    // clang-cl as well.
    if (id.equals("Clang")) {
      if (path.endsWith("clang-cl.exe")) {
        id = "clang-cl";
      }
      String compilerName = FileUtil.getNameWithoutExtension(PathUtil.getFileName(path));
      if (compilerName.equals("icx")) {
        // treated as MSVC on Windows hosts and as GNU elsewhere
        if (parameters.environment.getHostMachine().getOSType().equals(OSType.WIN)) {
          id = "MSVC";
        }
        else {
          id = "GNU";
        }
      }
    }
    else if (id.equals("Intel")) {
      // treated as MSVC on Windows hosts and as GNU elsewhere
      if (parameters.environment.getHostMachine().getOSType().equals(OSType.WIN)) {
        id = "MSVC";
      }
      else {
        id = "GNU";
      }
    }
    else if (id.equals("NVIDIA")) {
      // An NVIDIA compiler file may name the CUDA host compiler; its first value is kept for the
      // -ccbin flag.
      List<String> hostCompiler = getCMakeVariableValues(cmakeFile, "CMAKE_CUDA_HOST_COMPILER");
      if (hostCompiler != null && hostCompiler.size() > 0) {
        cudaHostCompiler = hostCompiler.get(0);
      }
    }

    return new CompilerInfo(CMakeCompiler.create(id), path, extensions, implicitFrameworkDirs);
  }

  /**
   * The variable may have no value or one; a single value is expanded as a CMake list into
   * separate directories, and blank entries are dropped. More than one value fails the load.
   */
  private @NotNull List<String> readImplicitFrameworkDirs(@NotNull String langID, @NotNull CMakeFile cmakeFile) throws APIException {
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

  /**
   * An absent flag counts as false; a present but non-boolean value throws from getAsBoolean.
   */
  private static boolean getBool(@NotNull JsonObject depObj, @NotNull String flag) {
    JsonElement flagElm = depObj.get(flag);
    return flagElm != null && flagElm.getAsBoolean();
  }

  /**
   * Builds one target's info: its defining CMake file from the backtrace, its build directory,
   * per-language settings, per-source settings, product file and linker flags. The CMake file and
   * every non-generated source are also added to commonInfo.
   */
  private @NotNull CMakeProfileTargetInfo loadTargetInfo(@NotNull JsonObject target,
                                                         @NotNull String buildType,
                                                         @NotNull CMakeConfiguration.Generator generator,
                                                         @NotNull File topLevelSourceDir,
                                                         @NotNull File topLevelBuildDir,
                                                         @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
                                                         @NotNull CMakeGenerator.CommonInfo commonInfo) throws APIException {
    CPPEnvironment environment = parameters.environment;
    CidrCompilerSwitches.Format flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(environment);

    String targetName = getName(target);

    String targetType = target.get("type").getAsString();

    JsonElement traceElm = target.get("backtrace");
    // With no "backtrace" member, node 0 is used as the start.
    int traceNum = traceElm == null ? 0 : traceElm.getAsInt();

    JsonObject traceGraph = getJsonObject(target, "backtraceGraph");
    JsonArray traceNodes = getJsonArray(traceGraph, "nodes");
    if (traceNodes.size() == 0) {
      fail("no backtrace");
    }
    // Walks parent links up to the root frame. For nodes [{file 0}, {file 1, parent 0}, {file 2,
    // parent 1}] and backtrace 2, the walk is 2, 1, 0, and file 0 is used.
    JsonObject bottomNode = traceNodes.get(traceNum).getAsJsonObject();
    while (bottomNode != null && bottomNode.get("parent") != null) {
      bottomNode = traceNodes.get(bottomNode.get("parent").getAsInt()).getAsJsonObject();
    }
    if (bottomNode == null) {
      fail("can't find the bottom node");
    }
    // The root frame's file index points into backtraceGraph.files; that file must exist locally
    // and becomes a dependency.
    int fileIdx = bottomNode.get("file").getAsInt();
    String filePath = getJsonArray(traceGraph, "files").get(fileIdx).getAsString();
    File cmakeFile = CMakeGenerator.toLocalFile(environment, topLevelSourceDir, filePath);
    if (!cmakeFile.exists()) {
      fail("no CMakeLists.txt file at " + cmakeFile.getPath());
    }
    commonInfo.addDependencyFile(cmakeFile);

    // The target's build path is relative to the top-level build directory and must exist; it
    // serves as both configuration-and-target directory and working directory.
    String relativeBuildDir = getJsonObject(target, "paths").get("build").getAsString();
    File buildDir = CMakeGenerator.toLocalFile(environment, topLevelBuildDir, relativeBuildDir);
    if (!buildDir.exists()) {
      fail("no build dir at " + buildDir.getPath());
    }

    Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings =
      new HashMap<OCLanguageKind, CMakeConfigurationSettings>();
    // Fills commonLangSettings with per-language common settings as a side effect; the returned
    // list is indexed by the sources' compileGroupIndex.
    List<CompileGroup> compileGroups =
      readCompileGroups(target, compilers, flagsFormat, commonLangSettings, buildDir, generator);

    Map<File, CMakeFileSettings> sourcesMap = FileCollectionFactory.createCanonicalFileMap();

    // Every CUDA folder found in doLoadInfo is offered to each target together with its language
    // settings and source map; a CMakeException becomes an APIException.
    for (File cudaFile : commonInfo.getCmakeCudaFolders()) {
      try {
        addCudaCmakeTargets(cudaFile, commonLangSettings, sourcesMap);
      } catch (CMakeException e) {
        fail(e);
      }
    }

    // Shared by getEffectiveLanguageKind for each source and then by adjustLanguageSettingsMap, so
    // both see the same language-kind mapping.
    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds = new THashMap<OCLanguageKind, OCLanguageKind>();
    for (JsonElement srcElm : getJsonArray(target, "sources")) {
      JsonObject src = srcElm.getAsJsonObject();
      if (getBool(src, "isGenerated")) {
        // generated sources are skipped
        continue;
      }
      String path = src.get("path").getAsString();
      File srcFile = CMakeGenerator.toLocalFile(environment, topLevelSourceDir, path);

      // Every non-generated source is a project source, even one without a compile group, such as
      // a header.
      commonInfo.addSourceFile(srcFile);

      JsonElement cgElm = src.get("compileGroupIndex");
      if (cgElm == null) {
        continue;
      }
      int cgIdx = cgElm.getAsInt();
      CompileGroup group = compileGroups.get(cgIdx);
      // A null group is the placeholder for a language without a kind; such sources get no
      // settings.
      if (group == null) {
        continue;
      }

      OCLanguageKind effectiveLangKind = getEffectiveLanguageKind(srcFile.getName(), group.languageKind, predef2GenKinds);

      // Each file carries only the group-specific leadFlags, flags and defines; the flags common
      // to the language live in perLanguageSettings.
      CMakeFileSettings settings =
        new CMakeFileSettings(effectiveLangKind, null, group.leadFlags, group.flags, group.defines);
      sourcesMap.put(srcFile, settings);
    }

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

    // Null only when the generator asks to emulate a missing product, so the report below fires
    // only then and only for non-utility targets.
    info.productFile = readTargetProductFile(target, topLevelBuildDir, environment, info.targetName);
    if (info.productFile == null && info.targetType != CMakeConfiguration.TargetType.UTILITY) {
      reportNoProductFile(info);
    }

    adjustLanguageSettingsMap(commonLangSettings, predef2GenKinds);
    info.perLanguageSettings = commonLangSettings;

    info.linkerFlags = readTargetLinkerFlags(target, flagsFormat);

    info.sources = sourcesMap;

    return info;
  }

  private @NotNull List<CompileGroup> readCompileGroups(@NotNull JsonObject target,
                                                        @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
                                                        @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                        @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                                                        @NotNull File buildWorkingDir,
                                                        @NotNull CMakeConfiguration.Generator generator)
    throws APIException {

    List<CompileGroup> compileGroups = new ArrayList<CompileGroup>();
    JsonElement cgsElm = target.get("compileGroups");
    if (cgsElm == null) {
      return compileGroups;
    }
    // Groups are added in JSON order, one entry per group, so list indices stay aligned with each
    // source's compileGroupIndex.
    for (JsonElement cgElm : cgsElm.getAsJsonArray()) {
      JsonObject compileGroup = cgElm.getAsJsonObject();
      String langID = compileGroup.get("language").getAsString();
      OCLanguageKind kind = toLanguageKind(langID);
      if (kind == null) {
        // Placeholder keeps later indices correct for languages without a language kind.
        compileGroups.add(null);
        continue;
      }

      List<String> leadFlags;
      JsonObject sysrootObj = compileGroup.getAsJsonObject("sysroot");
      CidrSwitchBuilder builder = new CidrSwitchBuilder();
      if (sysrootObj != null) {
        String sysroot = sysrootObj.get("path").getAsString();
        // A sysroot becomes a --sysroot= lead flag rendered in the environment's flag format.
        builder.addSingleRaw("--sysroot=" + sysroot);
      }
      leadFlags = new ArrayList<>(builder.build().getList(flagsFormat));

      // A language present in a compile group but absent from the compiler map fails the load
      // here.
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      OCCompilerKind compilerKind = compilerInfo.compiler.getCompilerKind();

      CompilerSpecificSwitchBuilder incFlagBuilder = createSwitchBuilder(compilerKind);
      if (!generator.name.contains("Visual")) {
        // POSIX-style search path flags for all but Visual Studio generators
        incFlagBuilder.withPosixSearchPathFlags();
      }

      JsonElement includesElm = compileGroup.get("includes");
      if (includesElm != null) {
        Set<String> addedFrameworkDirs = new HashSet<>(compilerInfo.implicitFrameworkDirs);
        for (JsonElement incElm : includesElm.getAsJsonArray()) {
          JsonObject include = incElm.getAsJsonObject();
          boolean isSystem = getBool(include, "isSystem");
          String path = include.get("path").getAsString();
          File incFile = new File(path);
          // On macOS a directory named like X.framework is not added as an include path; its
          // parent becomes a framework search path. Parents already in the implicit framework
          // dirs, or already added, are skipped.
          if (SystemInfo.isMac && incFile.isDirectory() && incFile.getName().endsWith(".framework")) {
            String searchPath = incFile.getParent();
            // don't add framework dir if it is included implicitly
            if (addedFrameworkDirs.add(searchPath)) {
              incFlagBuilder = isSystem
                               ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath)
                               : incFlagBuilder.withFrameworkSearchPath(searchPath);
            }
          }
          else {
            incFlagBuilder = isSystem
                             ? incFlagBuilder.withSystemIncludePath(path)
                             : incFlagBuilder.withIncludePath(path);
          }
        }
      }
      // Include flags come first; raw command fragments are appended unparsed, and comparing these
      // raw strings is what decides what is common.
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

    THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonFlags = new THashMap<OCLanguageKind, LinkedHashSet<String>>();
    THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonDefines = new THashMap<OCLanguageKind, LinkedHashSet<String>>();
    // First pass: for each language, reduce to the fragments every group of that language
    // contains. Only after all groups are seen can a fragment be known to be common.
    for (CompileGroup group : compileGroups) {
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;
      updateCommon(langToCommonFlags, kind, group.flagFragments);
      updateCommon(langToCommonDefines, kind, group.defineFragments);
    }

    // Second pass: each group keeps, parsed, only the fragments missing from its language's common
    // set. For groups [a,b,c] and [b,c,d] the common set is {b,c}; the groups keep a and d.
    for (CompileGroup group : compileGroups) {
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      // Both maps have an entry for this kind, since updateCommon ran for every non-null group in
      // the first pass.
      processUnique(langToCommonFlags, kind, group.flagFragments,
                    fragment -> group.flags.addAll(readCompilerFlags(fragment, flagsFormat, compilerInfo.compiler))
      );

      CompilerSpecificSwitchBuilder defFlagBuilder = createSwitchBuilder(group.compilerKind);
      processUnique(langToCommonDefines, kind, group.defineFragments,
                    fragment -> defFlagBuilder.withMacro(fragment));
      List<String> groupDefines = defFlagBuilder.buildRaw();
      group.defines.addAll(groupDefines);
    }

    // One settings entry per language that had at least one group: common flags parsed, common
    // defines built, compiler path resolved.
    for (Map.Entry<OCLanguageKind, LinkedHashSet<String>> entry : langToCommonFlags.entrySet()) {
      OCLanguageKind kind = entry.getKey();
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      LinkedHashSet<String> commonFlagFrags = entry.getValue();
      List<@NlsSafe String> commonFlags = new ArrayList<>();
      for (String frag : commonFlagFrags) {
        commonFlags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler));
      }

      // A -ccbin flag is added for CUDA only when the common flags have none and a non-blank host
      // compiler is known.
      boolean hasCCBinFlag = NVCCCompiler.Companion.getCCBinOption(commonFlags) != null;
      if (kind.isCuda() && !hasCCBinFlag && !StringUtil.isEmptyOrSpaces(cudaHostCompiler)) {
        commonFlags.add("-ccbin=" + cudaHostCompiler);
      }

      CompilerSpecificSwitchBuilder defineBuilder = createSwitchBuilder(getCompilerInfo(compilers, kind).compiler.getCompilerKind());
      LinkedHashSet<String> commonDefineFrags = langToCommonDefines.get(kind);
      for (String define : commonDefineFrags) {
        defineBuilder.withMacro(define);
      }
      List<String> commonDefines = defineBuilder.buildRaw();

      String effectiveCompilerPath;
      try {
        // The compiler path is resolved against the target's build directory; a result that is not
        // an executable is treated as unresolved and fails the load.
        CPPEnvironment.ExecutablePathResult resolveResult = parameters.environment.resolveEnvPathToLocalExecutable(buildWorkingDir,
                                                                                                                   compilerInfo.path);
        effectiveCompilerPath = resolveResult.isResolvedToExecutable ? resolveResult.path : null;
      }
      catch (ExecutionException e) {
        // fail is generic and never returns, so it can stand in a return statement of this method.
        return fail(CLionCMakeBundle.message("cannot.resolve.compiler.path.exception", compilerInfo.path, e.getMessage()));
      }
      if (effectiveCompilerPath == null) {
        return fail(CLionCMakeBundle.message("cannot.resolve.compiler.path", compilerInfo.path));
      }

      settingsMap.put(kind, new CMakeConfigurationSettings(
        compilerInfo.compiler, new File(effectiveCompilerPath), commonFlags, commonDefines));
    }
    return compileGroups;
  }

  private static @NotNull List<String> readCompilerFlags(@NotNull String flagStr,
                                                         @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                         @NotNull CMakeCompiler compiler) {
    // Flags are parsed in the environment's format and copied into a mutable list before the
    // compiler kind adjusts PCH switches.
    List<String> flags = CidrSwitchBuilder.parseArgs(flagStr, flagsFormat);
    List<String> mutableFlags = new ArrayList<>(flags);
    return compiler.getCompilerKind().fixPchSwitches(mutableFlags);
  }

  private @NotNull CompilerInfo
  getCompilerInfo(@NotNull Map<OCLanguageKind, CompilerInfo> compilers, @NotNull OCLanguageKind kind) throws APIException {
    CompilerInfo compilerInfo = compilers.get(kind);
    if (compilerInfo == null) {
      fail("no compiler found for " + kind);
    }
    return compilerInfo;
  }

  private @NotNull CompilerSpecificSwitchBuilder createSwitchBuilder(@NotNull OCCompilerKind compilerKind) throws APIException {
    CompilerSpecificSwitchBuilder result = compilerKind.getSwitchBuilder(new CidrSwitchBuilder());
    if (result == null) {
      fail("can't create a flag builder for " + compilerKind);
    }
    return result;
  }

  /**
   * Hands to the consumer, in order, each fragment not in the language's common set; precondition:
   * the set for the kind exists.
   */
  private static void processUnique(@NotNull THashMap<OCLanguageKind, LinkedHashSet<String>> commonSettings,
                                    @NotNull OCLanguageKind kind,
                                    @NotNull List<String> fragments,
                                    @NotNull Consumer<String> c) {
    LinkedHashSet<String> commonFrags = commonSettings.get(kind);
    for (String frag : fragments) {
      if (!commonFrags.contains(frag)) {
        c.accept(frag);
      }
    }
  }

  /**
   * Keeps for the given language only the fragments that every compile group seen so far contains,
   * in the order of their first appearance.
   */
  private static void updateCommon(THashMap<OCLanguageKind, LinkedHashSet<String>> langToCommonFlags,
                                   OCLanguageKind kind,
                                   List<String> groupFragments) {
    LinkedHashSet<String> commonFlags = langToCommonFlags.get(kind);
    if (commonFlags == null) {
      // The first group seeds the set in its own order; later groups can only remove entries, so
      // order follows first appearance.
      commonFlags = new LinkedHashSet<String>(groupFragments);
      langToCommonFlags.put(kind, commonFlags);
    }
    else {
      commonFlags.retainAll(groupFragments);
    }
  }

  /**
   * Concatenates all link command fragments, each parsed in the environment's format; no link
   * section or no fragments gives an empty list.
   */
  private static @NotNull List<String> readTargetLinkerFlags(@NotNull JsonObject target, CidrCompilerSwitches.Format flagsFormat) {
    JsonElement linkElm = target.get("link");
    if (linkElm == null) {
      return Collections.emptyList();
    }
    JsonElement fragmentsElm = linkElm.getAsJsonObject().get("commandFragments");
    if (fragmentsElm == null) {
      return Collections.emptyList();
    }

    List<String> allFlags = new ArrayList<String>();
    for (JsonElement fragment : (JsonArray) fragmentsElm) {
      String flagsText = fragment.getAsJsonObject().get("fragment").getAsString();
      List<String> flags = CidrSwitchBuilder.parseArgs(flagsText, flagsFormat);
      allFlags.addAll(flags);
    }
    return allFlags;
  }

  private @Nullable File readTargetProductFile(@NotNull JsonObject target,
                                               @NotNull File topLevelBuildDir,
                                               @NotNull CPPEnvironment environment,
                                               @NotNull String targetName) {
    // A generator-side switch for this target and profile name makes the product look missing.
    boolean emulateNotFound = myGenerator.shouldEmulateProductNotFoundForTargetAndProfile(Pair.create(targetName, parameters.profileName));
    if (emulateNotFound) {
      return null;
    }

    JsonArray artifacts = target.getAsJsonArray("artifacts");
    if (artifacts != null && artifacts.size() > 0) {
      // Only the first artifact is used, relative to the top-level build directory; without
      // artifacts the target name in that directory is used.
      JsonObject artifact = artifacts.get(0).getAsJsonObject();
      String path = artifact.get("path").getAsString();
      return CMakeGenerator.toLocalFile(environment, topLevelBuildDir, path);
    }
    else {
      return CMakeGenerator.toLocalFile(environment, topLevelBuildDir, targetName);
    }
  }

  private @NotNull @NlsSafe String getErrorScopeString() {
    // Joins the scopes with ": " and adds a trailing separator, e.g. scopes ["/build",
    // "target-a.json"] give "/build: target-a.json: "; no scopes give "".
    @NlsSafe String s = loggingScopes.isEmpty() ? "" : StringUtil.join(loggingScopes, ": ") + ": ";
    return s;
  }

  /**
   * Always throws, with the current scope prefix; the type parameter only lets callers use it as a
   * return value.
   */
  @Contract("_ -> fail")
  private <T> T fail(@NonNls @NotNull String reason) throws APIException {
    throw new APIException(getErrorScopeString() + reason);
  }

  @Contract("_ -> fail")
  private void fail(@NotNull Throwable cause) throws APIException {
    // Keeps the cause attached, so its stack trace reaches the log in reportError.
    throw new APIException(getErrorScopeString() + cause.getLocalizedMessage(), cause);
  }

  private void reportError(@NotNull Throwable error) {
    // Logged at info level and also sent to the listener as an ERROR message prefixed "CMake File
    // API: ".
    CPPLog.LOG.info(error);
    parameters.listener.message(new CMakeMessage(
      CMakeMessage.MessageLevel.ERROR, null, null, "CMake File API: " + error.getLocalizedMessage()));
  }

  private @NotNull JsonObject loadJsonObject(@NotNull File file) throws APIException {
    JsonObject indexObj = null;
    try {
      String indexContents = FileUtil.loadFile(file);
      // Gson yields null for empty content, which fails here; syntax errors escape as runtime
      // exceptions and are handled by loadInfo.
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

  private static @NotNull String getName(@NotNull JsonObject target) {
    // A missing "name" throws NullPointerException, which loadInfo turns into a reported error and
    // fallback.
    return target.get("name").getAsString();
  }

  @Override
  @Nullable
  public String getProjectName() {
    return myProjectName;
  }

  @Override
  @NotNull
  public Collection<? extends CMakeProfileTargetInfo> getTargetInfos() {
    // Null if called before loadInfo.
    return myTargetInfos;
  }

  /**
   * One compile group of a target reply. The constructor receives the raw fragments; flags and
   * defines start empty and are filled only with the parts not shared by all groups of the
   * language.
   */
  private static final class CompileGroup {
    @NotNull final OCLanguageKind languageKind;
    @NotNull final OCCompilerKind compilerKind;
    /**
     * Sysroot flag only; excluded from the common/unique split.
     */
    @NotNull final List<String> leadFlags;
    /**
     * Include flags followed by raw command fragments, compared as whole strings when finding
     * common ones.
     */
    final @NotNull List<String> flagFragments;
    final @NotNull List<String> flags;
    final @NotNull List<String> defineFragments;
    final @NotNull List<String> defines;

    private CompileGroup(@NotNull OCLanguageKind kind,
                         @NotNull OCCompilerKind compilerKind,
                         @NotNull List<String> leadFlags,
                         @NotNull List<String> flagFragments,
                         @NotNull List<String> defineFragments) {
      this.flags = new ArrayList<String>();
      this.defines = new ArrayList<String>();
      this.languageKind = kind;
      this.compilerKind = compilerKind;
      this.leadFlags = leadFlags;
      this.flagFragments = flagFragments;
      this.defineFragments = defineFragments;
    }
  }

  /**
   * Compiler data read from one CMake<Lang>Compiler.cmake file. The path is the compiler as CMake
   * recorded it and is resolved to a local executable only in readCompileGroups.
   */
  private static final class CompilerInfo {
    @NotNull final CMakeCompiler compiler;
    @NotNull final String path;
    @NotNull final List<String> extensions;
    @NotNull final List<String> implicitFrameworkDirs;

    private CompilerInfo(@NotNull CMakeCompiler compiler,
                         @NotNull String path,
                         @NotNull List<String> extensions,
                         @NotNull List<String> implicitFrameworkDirs) {
      this.compiler = compiler;
      this.path = path;
      this.extensions = extensions;
      this.implicitFrameworkDirs = implicitFrameworkDirs;
    }
  }

  /**
   * Checked and private to this class; every message carries the scope prefix, and loadInfo
   * reports it through its Throwable handler.
   */
  private static class APIException extends Exception {
    APIException(String reason) {
      super(reason);
    }

    APIException(String reason, Throwable cause) {
      super(reason, cause);
    }
  }
}
