/*
 * Turns one target object from the CMake file API's JSON into a CMakeProfileTargetInfo: the CMake
 * file that defines the target, its build directory, compiler settings per language, settings for
 * each source file, linker flags, product file and folder. loadTargetInfo drives the work. It
 * walks the target's backtrace first, then reads compile groups and sources, and reads artifacts
 * and link data last. readCompileGroups must run before sources are matched to groups, because it
 * fills the per-language settings map and the group list that processSource indexes into. Flag and
 * define fragments that every compile group of a language shares become per-language settings, and
 * each group keeps only the rest. Collections reached through the shared Context (commonInfo,
 * missingFiles, resolvedExecutableCache, result) are written to, so they gather data from every
 * target read with the same context.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.CMakeBundle;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils;
import com.jetbrains.cidr.cpp.cmake.model.api.model.CacheV2;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileSet;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileSetKt;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FilesV1;
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompiler;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CMakeApiTargetReader {

  private static final Logger LOG = Logger.getInstance(CMakeApiTargetReader.class);
  /**
   * Shared by every call on this reader. Several of its members are mutable collections that this
   * class adds to, so they build up across targets.
   */
  private final @NotNull Context myContext;

  /**
   * Members written here are commonInfo (source and dependency files), missingFiles (backtrace
   * paths that do not exist locally), resolvedExecutableCache (filled during compiler path
   * resolution) and result (CUDA targets and missing-product reports); the rest are only read.
   */
  record Context(
    @NotNull CMakeApiProfileGenerationResult result,
    @NotNull CMakeApiFailLogger logger,
    @NotNull CPPEnvironment environment,
    @NotNull String buildType,
    @NotNull CMakeConfiguration.Generator generator,
    @NotNull File topLevelSourceDir,
    @NotNull File topLevelBuildDir,
    @NotNull CacheV2 cmakeCache,
    @NotNull FilesV1 cmakeFiles,
    @NotNull Map<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> compilers,
    @NotNull CMakeGeneratorCommonInfo commonInfo,
    @NotNull Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo,
    @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache,
    @NotNull Set<String> missingFiles
  ) {}

  CMakeApiTargetReader(@NotNull Context context) {
    myContext = context;
  }

  /**
   * Decides whether sources that have no usable compile group may fall back to a default
   * per-language group built from the toolchain's compilers.
   */
  private enum TargetKind {
    COMPILABLE,
    INTERFACE_OR_IMPORTED,
    UTILITY;

    @NotNull
    static TargetKind of(@NotNull JsonObject target, @NotNull CMakeConfiguration.TargetType targetType) {
      // The imported flag wins over the declared type, so an imported executable or library counts
      // as INTERFACE_OR_IMPORTED; only UTILITY and everything else are told apart by type.
      boolean isInterfaceOrImported = targetType == CMakeConfiguration.TargetType.INTERFACE_LIBRARY ||
                                      CMakeApiProfileGenerationResult.getBool(target, "imported");
      TargetKind kind = isInterfaceOrImported
                        ? INTERFACE_OR_IMPORTED
                        : (targetType == CMakeConfiguration.TargetType.UTILITY ? UTILITY : COMPILABLE);
      return kind;
    }

    /**
     * COMPILABLE targets never get default groups; the other two kinds depend on separate registry
     * switches, so each can be turned off on its own.
     */
    boolean allowsDefaultCompileGroups() {
      return switch (this) {
        case COMPILABLE ->
          false;
        case INTERFACE_OR_IMPORTED ->
          Registry.is("cmake.api.interface.sources.and.abstract.targets.enabled");
        case UTILITY ->
          Registry.is("cmake.api.utility.targets.default.compile.groups.enabled");
      };
    }
  }

  /**
   * Looks up CUDA data by the parent directory of each source file, not by the file itself, and
   * adds one entry per matching source, so the list can hold the same entry more than once.
   */
  private static @NotNull List<CMakeGeneratorUtils.@NotNull CudaTargetInfo> getCudaInfoForCurrentTarget(@NotNull JsonObject target,
                                                                                                        @NotNull CPPEnvironment environment,
                                                                                                        @NotNull File topLevelSourceDir,
                                                                                                        @NotNull Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo) {
    ArrayList<CMakeGeneratorUtils.CudaTargetInfo> targetInfo = new ArrayList<>();
    JsonArray asJsonArray = target.getAsJsonArray("sources");
    // A target without sources, or with an empty array, yields an empty list and no CUDA targets
    // are added.
    if (asJsonArray == null || asJsonArray.isEmpty()) return targetInfo;

    for (JsonElement jsonElem : asJsonArray) {
      JsonObject currentTargetObj = jsonElem.getAsJsonObject();
      if (currentTargetObj == null) continue; // can that even happen?
      JsonElement pathElm = currentTargetObj.get("path");
      if (pathElm == null) continue;
      String sourcePath = pathElm.getAsString();
      File sourceFileDir = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, sourcePath).getParentFile();
      var info = cudaInfo.get(sourceFileDir);
      if (info != null) {
        targetInfo.add(info);
      }
    }

    return targetInfo;
  }

  /**
   * Starts at the target's backtrace node (node 0 when the target has none) and follows parent
   * links outward, keeping the file of each frame that has a line and is not an input CMake marks
   * as its own. A result with an empty string stands for the top-level CMakeLists.txt in
   * processTargetCMakePath.
   */
  private @NotNull Collection<String> findTargetCMakePath(@NotNull JsonObject target) throws CMakeApiException {

    JsonElement traceElm = target.get("backtrace");
    int traceNum = traceElm == null ? 0 : traceElm.getAsInt();

    JsonObject traceGraph = CMakeApiJsonUtils.getJsonObject(target, "backtraceGraph", myContext.logger);
    JsonArray traceNodes = CMakeApiJsonUtils.getJsonArray(traceGraph, "nodes", myContext.logger);

    if (traceNodes.isEmpty()) {
      myContext.logger.fail(CMakeBundle.message("cmake.api.no.backtrace"));
      return Collections.singletonList("");
    }
    ArrayList<Pair<String, Integer>> result = new ArrayList<>();
    JsonObject traceNode = traceNodes.get(traceNum).getAsJsonObject();
    int depth = 0;
    while (true) {
      if (traceNode == null || traceNode.get("file") == null) {
        myContext.logger.fail(CMakeBundle.message("cmake.api.cant.find.the.trace.node"));
        break;
      }
      int fileIdx = traceNode.get("file").getAsInt();
      String path = CMakeApiJsonUtils.getJsonArray(traceGraph, "files", myContext.logger).get(fileIdx).getAsString();
      // Strips an evaluation suffix so the path matches the keys of cmakeFiles inputs, e.g.
      // "dir/x.cmake:12:EVAL" becomes "dir/x.cmake".
      path = EVAL_FILE_EXTENSION.replace(path, "");
      FileV1 fileV1 = myContext.cmakeFiles.getInputs().get(path);

      // Files that are missing from the inputs map are still kept; only frames in CMake's own
      // files or without a line are dropped.
      if ((fileV1 == null || !fileV1.isCMake()) && traceNode.get("line") != null) {
        result.add(Pair.create(path, traceNode.get("line").getAsInt()));
      }
      JsonElement parentNum = traceNode.get("parent");
      if (parentNum == null) break;
      traceNode = traceNodes.get(parentNum.getAsInt()).getAsJsonObject();
      // The check runs after stepping to the parent, so at most 101 nodes are visited; the
      // empty-path marker added here later resolves to the top-level CMakeLists.txt.
      if (depth >= 100) {
        myContext.logger.fail(CMakeBundle.message("cmake.api.backtrace.limit.reached", MAX_DEPTH));
        result.add(Pair.create("", null));
        break;
      }
      depth++;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("CMake path for target " + CMakeApiProfileGenerationResult.getName(target) + "\n" +
                result.stream().map(pair -> pair.getFirst() + ":" + pair.getSecond()).collect(Collectors.joining("\n")));
    }
    // Guarantees a non-empty result, which processTargetCMakePath relies on.
    if (result.isEmpty()) {
      result.add(Pair.create("", null));
    }

    // Line numbers are only used in the trace log, and duplicates collapse. The set keeps the chain
    // order from the outermost frame in, so the innermost file, the one that defines the target, is
    // iterated last.
    Collections.reverse(result);
    return result.stream().map(pair -> pair.getFirst()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Requires a "path" member; relative paths are resolved against the top-level source directory
   * in the target environment.
   */
  private File resolveSourceFile(JsonObject src) {
    String path = src.get("path").getAsString();
    return CMakeGeneratorUtils.toLocalFile(myContext.environment, myContext.topLevelSourceDir, path);
  }

  /**
   * Handles one entry from "sources" or "interfaceSources". It drops filtered generated files,
   * registers the file with commonInfo, chooses a compile group, and stores the file's settings in
   * sourceMap. A file is registered even when no group is found.
   */
  private void processSource(
    JsonObject src,
    List<CompileGroup> compileGroups,
    List<FileSet> fileSets,
    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds,
    List<Integer> sourceGroupToCompileGroupIndex,
    int unityCompileGroupIndex,
    List<JsonElement> sources,
    Map<File, CMakeFileSettings> sourceMap,
    boolean isInterfaceSource,
    TargetKind targetKind
  ) {
    boolean isGeneratedSource = CMakeApiProfileGenerationResult.getBool(src, "isGenerated");
    String path = src.get("path").getAsString();
    // Generated files are dropped when the advanced setting excludes them; otherwise only C-family
    // source or header types are kept, so a generated ".txt" or object file is skipped before it
    // is registered.
    if (isGeneratedSource) {
      if (AdvancedSettings.getBoolean("cmake.exclude.generated.project.files")) {
        return;
      }
      if (!OCFileTypeHelpers.isSourceFile(path) && !OCFileTypeHelpers.isHeaderFile(path)) {
        return;
      }
    }

    File srcFile = resolveSourceFile(src);
    myContext.commonInfo.addSourceFile(srcFile);

    CompileGroup group;
    int cgIdx = getCompileGroupIndex(src, sources, sourceGroupToCompileGroupIndex, unityCompileGroupIndex);
    // The index comes from JSON and is bounds-checked against the group list. The list can hold
    // null placeholders for unknown languages, which give a null group here. Interface sources
    // never use the target's own groups and can only get a default group.
    if (cgIdx >= 0 && compileGroups.size() > cgIdx && !isInterfaceSource) {
      group = compileGroups.get(cgIdx);
    }
    else {
      group = targetKind.allowsDefaultCompileGroups() ? getDefaultCompilerGroup(srcFile, compileGroups) : null; // For interface target or hpp files // TODO: test with abstract targets
    }
    if (group == null) {
      // Only real source files of targets without default groups are logged; headers and interface
      // sources are skipped quietly.
      if (OCFileTypeHelpers.isSourceFile(path) && !targetKind.allowsDefaultCompileGroups() && !isInterfaceSource) {
        LOG.warn("Can't find compile group for " + path);
      }
      return;
    }

    boolean isModule = false;
    JsonElement fileSetIndex;
    // fileSetIndex points into the list from readFileSets; a source is marked as a module only
    // when its file set has type CXX_MODULES.
    if ((fileSetIndex = src.get("fileSetIndex")) != null) {
      int index = fileSetIndex.getAsInt();
      if (fileSets.get(index).getType() == FileSet.FileSetType.CXX_MODULES) {
        isModule = true;
      }
    }

    // predef2GenKinds is shared by all sources of the target and is handed to
    // adjustLanguageSettingsMap after every source has been processed.
    OCLanguageKind effectiveLangKind = CMakeApiProfileGenerationResult.getEffectiveLanguageKind(srcFile.getName(), group.languageKind, predef2GenKinds);
    // Only the flags and defines unique to the group go here; those common to the language live in
    // the per-language settings filled by readCompileGroups.
    sourceMap.put(srcFile, new CMakeFileSettings(
      effectiveLangKind,
      null,
      group.leadFlags,
      group.flags,
      group.defines,
      isModule
    ));
  }

  /**
   * Only headers get a default group. It returns the first non-null group whose language equals
   * the resolved kind, or null when none matches.
   */
  private @Nullable CompileGroup getDefaultCompilerGroup(@NotNull File srcFile, @NotNull List<CompileGroup> compileGroups) {
    if (!OCFileTypeHelpers.isHeaderFile(srcFile.getName())) return null;

    OCLanguageKind langKind = resolveInterfaceSourceLanguage(srcFile.getName());
    if (langKind == null) {
      return null;
    }

    return ContainerUtil.find(compileGroups, candidate -> candidate != null && langKind.equals(candidate.languageKind));
  }

  /**
   * Builds one empty group per compiler whose executable path resolves, and makes sure each such
   * language also has a settings entry. With no compile groups in the JSON, these entries carry
   * only the header base-directory include flags.
   */
  private @NotNull List<CompileGroup> createDefaultCompileGroups(@NotNull List<FileSet> fileSets,
                                                                 @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings,
                                                                 @NotNull File buildDir,
                                                                 @NotNull CidrCompilerSwitches.Format flagsFormat)
    throws CMakeApiException {

    List<CompileGroup> groups = new ArrayList<>(myContext.compilers.size());
    for (Map.Entry<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> entry : myContext.compilers.entrySet()) {
      OCLanguageKind langKind = entry.getKey();
      CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = entry.getValue();
      if (!ensureCommonLangSettings(commonLangSettings, langKind, compilerInfo, buildDir, fileSets, flagsFormat)) {
        // else error is logged in ensureCommonLangSettings
        continue;
      }
      groups.add(new CompileGroup(
        langKind,
        compilerInfo.compiler.getCompilerKind(),
        Collections.emptyList(),
        Collections.emptyList(),
        Collections.emptyList()
      ));
    }
    return groups;
  }

  /**
   * Finds a language kind for the file that has a compiler in the compiler map, preferring the toolchain's extension mapping.
   */
  @Nullable
  private OCLanguageKind resolveInterfaceSourceLanguage(@NotNull String fileName) {
    // The extension is looked up in the toolchain's mapping first. For example, if "hpp" maps to
    // C++ and a C++ compiler exists, C++ is chosen before the header fallback is tried.
    String ext = FileUtilRt.getExtension(fileName);
    if (!ext.isEmpty()) {
      OCLanguageKind viaToolchain = myContext.commonInfo.getExtensions().get(ext);
      if (viaToolchain != null && myContext.compilers.containsKey(viaToolchain)) {
        return viaToolchain;
      }
    }

    // Example: for "x.h" with no mapping and compilers for C and CUDA only, C is returned because
    // C++ is absent and C comes next in HEADER_LANGUAGE_PRIORITY.
    if (OCFileTypeHelpers.isHeaderFile(fileName)) {
      // Fall back to a deterministic preference order but never return something absent from the compiler map
      for (OCLanguageKind preferred : HEADER_LANGUAGE_PRIORITY) {
        if (myContext.compilers.containsKey(preferred)) {
          return preferred;
        }
      }
      return null;
    }

    OCLanguageKind viaHelper = OCFileTypeHelpers.getLanguageKind(fileName);
    if (viaHelper != null && myContext.compilers.containsKey(viaHelper)) {
      return viaHelper;
    }
    return null;
  }

  /**
   * Adds a settings entry for the language if there is none yet; returns false if the compiler executable can't be resolved.
   */
  private boolean ensureCommonLangSettings(@NotNull Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings,
                                           @NotNull OCLanguageKind langKind,
                                           @NotNull CMakeApiProfileGenerationResult.CompilerInfo compilerInfo,
                                           @NotNull File buildDir,
                                           @NotNull List<FileSet> fileSets,
                                           @NotNull CidrCompilerSwitches.Format flagsFormat) throws CMakeApiException {
    // An entry already written by readCompileGroups or an earlier call is left unchanged, so its
    // flags and defines are never replaced by the header-only defaults.
    if (commonLangSettings.containsKey(langKind)) {
      return true;
    }
    Pair<String, String> result = CMakeApiProfileGenerationResult.resolveToExecutableOrGetFromCache(
      compilerInfo.path,
      buildDir,
      myContext.result.parameters.getEnvironment(),
      myContext.resolvedExecutableCache
    );
    // A non-null first element is the error message from resolution; the second holds the resolved
    // executable path on success.
    if (result.first != null) {
      myContext.logger.fail(result.first);
      return false;
    }

    List<String> includeFlags = buildHeaderBaseDirIncludeFlags(fileSets, compilerInfo.compiler.getCompilerKind(), flagsFormat);
    // Common settings made here hold header base-directory include flags and no defines.
    commonLangSettings.put(langKind, new CMakeConfigurationSettings(
      compilerInfo.compiler,
      new File(result.second),
      includeFlags,
      Collections.emptyList()
    ));
    return true;
  }

  private @NotNull List<@NotNull String> buildHeaderBaseDirIncludeFlags(@NotNull List<FileSet> fileSets,
                                                                        @NotNull OCCompilerKind compilerKind,
                                                                        @NotNull CidrCompilerSwitches.Format flagsFormat) {
    // Builds include flags from the base directories of HEADERS file sets only. Non-Visual Studio
    // generators get POSIX-style search-path flags.
    var incFlagBuilder = createSwitchBuilder(compilerKind);
    if (!CMakeGeneratorType.isVS(myContext.generator.generatorSpec.getGeneratorType())) {
      incFlagBuilder.withPosixSearchPathFlags();
    }

    // TODO: it may be possible to improve detection of search paths on compiler settings resolve, but maybe as an option
    boolean hasAny = false;
    for (FileSet fileSet : fileSets) {
      if (fileSet.getType() != FileSet.FileSetType.HEADERS) continue;

      List<String> baseDirectories = fileSet.getBaseDirectories();
      for (String baseDir : baseDirectories) {
        String localPath = CMakeGeneratorUtils.toLocalFile(myContext.environment, myContext.topLevelSourceDir, baseDir).getPath();
        incFlagBuilder = incFlagBuilder.withIncludePath(localPath);
        hasAny = true;
      }
    }
    // When no HEADERS base directory exists, an empty list is returned without building the
    // switches.
    List<String> list = hasAny ? incFlagBuilder.build().getList(flagsFormat) : Collections.emptyList();
    return list;
  }


  private void processSources(@NotNull JsonObject target,
                              @NotNull File buildDir,
                              @NotNull CidrCompilerSwitches.Format flagsFormat,
                              @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings,
                              @NotNull Map<File, CMakeFileSettings> sourceMap,
                              @NotNull TargetKind targetKind) throws CMakeApiException {

    // Must run first, because it fills commonLangSettings, which ensureCommonLangSettings and
    // adjustLanguageSettingsMap later depend on.
    List<CompileGroup> compileGroups = readCompileGroups(
      target,
      myContext.compilers,
      flagsFormat,
      commonLangSettings,
      buildDir,
      myContext.generator,
      myContext.cmakeCache,
      myContext.resolvedExecutableCache);
    List<FileSet> fileSets = FileSetKt.readFileSets(target, myContext.logger);

    // Default groups are made only when the JSON has no compile groups at all, and never for
    // compilable targets.
    if (compileGroups.isEmpty() && targetKind.allowsDefaultCompileGroups()) {
      // for Interface targets / headers
      compileGroups = createDefaultCompileGroups(fileSets, commonLangSettings, buildDir, flagsFormat);
    }

    // CUDA targets are added to the result before the target's own sources are processed, using
    // the same settings and source maps.
    var cudaTargetInfo = getCudaInfoForCurrentTarget(target, myContext.environment, myContext.topLevelSourceDir, myContext.cudaInfo);

    for (CMakeGeneratorUtils.CudaTargetInfo targetinfo : cudaTargetInfo) {
      myContext.result.addCudaCmakeTargets(targetinfo, commonLangSettings, sourceMap);
    }

    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds = new HashMap<>();
    List<JsonElement> sources = CMakeApiJsonUtils.getJsonArray(target, "sources", myContext.logger).asList();
    List<Integer> sourceGroupToCompileGroupIndex = buildSourceGroupToCompileGroupIndex(target, sources);
    // Worked out once per target and used only as a fallback by getCompileGroupIndex.
    int unityCompileGroupIndex = getUnityCompileGroupIndex(sources);

    // Group indices in interface sources are never used, because processSource ignores them when
    // isInterfaceSource is true.
    for (JsonElement srcElm : sources) {
      JsonObject src = srcElm.getAsJsonObject();
      processSource(src, compileGroups, fileSets, predef2GenKinds, sourceGroupToCompileGroupIndex, unityCompileGroupIndex, sources, sourceMap, false, targetKind);
    }

    if (Registry.is("cmake.api.interface.sources.and.abstract.targets.enabled")) {
      JsonArray interfaceSourcesElm = CMakeApiJsonUtils.getOptionalJsonArray(target, "interfaceSources");
      List<JsonElement> interfaceSources = interfaceSourcesElm != null ? interfaceSourcesElm.asList() : Collections.emptyList();

      for (JsonElement srcElm : interfaceSources) {
        JsonObject src = srcElm.getAsJsonObject();
        // A file listed both as a source and as an interface source keeps the settings from its
        // regular source entry.
        if (sourceMap.containsKey(resolveSourceFile(src))) {
          continue;
        }

        processSource(src, compileGroups, fileSets, predef2GenKinds, sourceGroupToCompileGroupIndex, unityCompileGroupIndex, sources, sourceMap, true, targetKind);
      }
    }

    CMakeApiProfileGenerationResult.adjustLanguageSettingsMap(commonLangSettings, predef2GenKinds);
  }

  /**
   * Registers every file on the backtrace chain as a dependency and returns the last one, which is
   * the file that defines the target. A blank path, from an empty backtrace or the depth limit,
   * maps to the top-level CMakeLists.txt.
   */
  private File processTargetCMakePath(@NotNull JsonObject target) throws CMakeApiException {
    Collection<String> filePaths = findTargetCMakePath(target);
    if (filePaths.isEmpty()) {
      throw new IllegalStateException("findTargetCMakePath can't return empty list");
    }
    File lastFile = null;
    for (String path : filePaths) {
      if (path.isBlank()) {
        path = "CMakeLists.txt";
      }
      lastFile = CMakeGeneratorUtils.toLocalFile(myContext.environment, myContext.topLevelSourceDir, path);
      if (!lastFile.exists()) {
        // The path is recorded as given in the backtrace (or "CMakeLists.txt"), not as a resolved
        // file, and it is still registered as a dependency below.
        myContext.missingFiles.add(path);
      }
      myContext.commonInfo.addDependencyFile(lastFile);
    }
    return lastFile;
  }

  /**
   * Entry point for one codemodel target. It resolves the defining CMake file and build directory,
   * fills per-language and per-source settings, then sets the product file, abstract flag, linker
   * flags, sources and, if enabled, the folder.
   */
  CMakeProfileTargetInfo loadTargetInfo(@NotNull JsonObject target) throws CMakeApiException {
    CidrCompilerSwitches.Format flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(myContext.environment);
    File targetDefinitionCMakeFile = processTargetCMakePath(target);
    // "paths.build" is relative to the top-level build directory; for example "sub/lib" becomes
    // <topLevelBuildDir>/sub/lib.
    String relativeBuildDir = CMakeApiJsonUtils.getJsonObject(target, "paths", myContext.logger).get("build").getAsString();
    File buildDir = CMakeGeneratorUtils.toLocalFile(myContext.environment, myContext.topLevelBuildDir, relativeBuildDir);

    // A missing build directory is passed to the fail logger; the build directory is still used
    // for compiler resolution and the target info below.
    if (!buildDir.exists()) {
      myContext.logger.fail(CMakeBundle.message("cmake.api.no.build.dir.at", buildDir.getPath()));
    }

    Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings = new HashMap<>();
    // A canonical-file map makes different spellings of the same path share one entry.
    Map<File, CMakeFileSettings> sourceMap = FileCollectionFactory.createCanonicalFileMap();
    CMakeConfiguration.TargetType targetType = CMakeConfiguration.TargetType.fromString(CMakeApiProfileGenerationResult.getType(target));

    processSources(target, buildDir, flagsFormat, commonLangSettings, sourceMap, TargetKind.of(target, targetType));

    CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(
      myContext.environment,
      targetDefinitionCMakeFile,
      myContext.result.parameters.getGenerationDir(),
      buildDir,
      CMakeApiProfileGenerationResult.getName(target),
      targetType,
      myContext.generator,
      myContext.buildType,
      buildDir
    );

    info.productFile = readTargetProductFile(target, myContext.topLevelBuildDir, myContext.environment, info.targetName);
    // Utility and interface-library targets are not expected to produce a file, so a missing
    // product is reported only for the other types.
    if (info.productFile == null && info.targetType != CMakeConfiguration.TargetType.UTILITY &&
        targetType != CMakeConfiguration.TargetType.INTERFACE_LIBRARY) {
      myContext.result.reportNoProductFile(info);
    }

    info.isAbstract = CMakeApiProfileGenerationResult.getBool(target, "abstract");
    info.perLanguageSettings = commonLangSettings;
    info.linkerFlags = readTargetLinkerFlags(target, flagsFormat);
    info.sources = sourceMap;

    if (AdvancedSettings.getBoolean("cmake.group.targets.by.folder.property")) {
      info.folder = readFolder(target);
    }
    return info;
  }

  /**
   * Gathers the compileGroupIndex values of the unity sources into a set. Gson primitives compare
   * by value, so equal indices merge. If several remain, one is picked in set-iteration order
   * after a warning; -1 means there are no unity sources with a group.
   */
  private static int getUnityCompileGroupIndex(@NotNull List<JsonElement> sources) {

    List<JsonElement> unitySources = sources.stream().filter(e -> isUnitySource(e)).toList();
    var unityCompileGroups = unitySources.stream().map(e -> e.getAsJsonObject().get("compileGroupIndex")).filter(Objects::nonNull).collect(Collectors.toSet());
    if (unityCompileGroups.size() > 1) {
      LOG.warn("More than one compile group found for " + unitySources);
    }

    return unityCompileGroups.isEmpty() ? -1 : (unityCompileGroups.iterator().next()).getAsInt();
  }

  /**
   * Checks the last two path elements. For "CMakeFiles/app.dir/Unity/unity_0_cxx.cxx" the parent
   * is "Unity" and the name matches UNITY_SOURCE_PATTERN, so it counts. "Unity/unity_0.cxx" does
   * not, because it lacks a language suffix.
   */
  private static boolean isUnitySource(@NotNull JsonElement e) {
    JsonElement pathElement = e.getAsJsonObject().get("path");
    if (pathElement == null) {
      return false;
    }
    Path path = Path.of(pathElement.getAsString());
    int nameCount = path.getNameCount();
    if (nameCount < 2) {
      return false;
    }
    Path subPath = path.subpath(nameCount - 2, nameCount);
    String parentFolderName = subPath.getParent().getFileName().toString();
    if (UNITY_FOLDER.equals(parentFolderName)) {
      String fileName = subPath.getFileName().toString();
      return UNITY_SOURCE_PATTERN.matcher(fileName).matches();
    }
    return false;
  }

  /**
   * Returns folder.name, or null when the target has no folder object.
   */
  private static @Nullable String readFolder(@NotNull JsonObject target) throws CMakeApiException {
    JsonObject folderObject = CMakeApiJsonUtils.getOptionalJsonObject(target, "folder");
    if (folderObject == null) {
      return null;
    }
    return folderObject.get("name").getAsString();
  }

  /**
   * Returns -1 for "no group". An explicit compileGroupIndex always wins. Otherwise, when the
   * registry switch is on, a known file type borrows the group of its source group, and then, if
   * that is still -1, the unity group, which may be -1 as well.
   */
  private static int getCompileGroupIndex(@NotNull JsonObject src,
                                          @NotNull List<JsonElement> sources,
                                          @NotNull List<Integer> sourceGroupToCompileGroupIndex,
                                          int unityCompileGroupIndex) {
    JsonElement cgElm = src.get("compileGroupIndex");
    if (cgElm != null) {
      return cgElm.getAsInt();
    }
    if (Registry.is("cmake.find.matching.compile.group.if.not.set")) {
      String pathAttribute = src.get("path").getAsString();
      if (OCFileTypeHelpers.isKnownFileType(pathAttribute)) {
        // no compile group is set for the file; use the compile group of other files in the same source group
        int sourceGroupIndex = src.get("sourceGroupIndex").getAsInt();
        if (sourceGroupIndex < sources.size()) {
          Integer idx = sourceGroupToCompileGroupIndex.get(sourceGroupIndex);
          if (idx < 0 && Registry.is("cmake.find.matching.compile.group.fall.back.to.unity.group")) {
            // fall back to the compile group of the unity build sources
            return unityCompileGroupIndex;
          }
          return idx;
        }
      }
    }
    return -1;
  }

  /**
   * Maps each source group index to a compile group index used by its member sources, starting at
   * -1. For example, a group with sourceIndexes [0,1,2] where only source 1 has compileGroupIndex
   * 3 maps to 3. When members disagree, the one the set yields last wins.
   */
  private static @NotNull List<Integer> buildSourceGroupToCompileGroupIndex(@NotNull JsonObject target, @NotNull List<JsonElement> sources) {
    JsonElement srcGrsElm = target.get("sourceGroups");
    // Without sourceGroups the list is empty, and the lookup in getCompileGroupIndex must not be
    // reached.
    if (srcGrsElm == null) return Collections.emptyList();
    var sourceGroupsArray = srcGrsElm.getAsJsonArray();
    ArrayList<Integer> result = new ArrayList<>(java.util.Collections.nCopies(sourceGroupsArray.size(), -1));
    for (int i = 0; i < sourceGroupsArray.size(); i++) {
      JsonObject sourceGroup = sourceGroupsArray.get(i).getAsJsonObject();
      Set<Integer> indexes = ContainerUtil.map2Set(sourceGroup.get("sourceIndexes").getAsJsonArray().asList(), element -> element.getAsInt());
      for (Integer source : indexes) {
        JsonElement cgElmLookup = sources.get(source).getAsJsonObject().get("compileGroupIndex");
        if (cgElmLookup != null) {
          result.set(i, cgElmLookup.getAsInt());
        }
      }
    }
    return result;
  }

  /**
   * Works in three passes. First it builds raw fragments and defines per JSON group. Then it
   * intersects them per language. Finally it parses what every group of a language shares into
   * settingsMap, and each group's flags and defines hold only its own extras.
   */
  private @NotNull List<CompileGroup> readCompileGroups(@NotNull JsonObject target,
                                                        @NotNull Map<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> compilers,
                                                        @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                        @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                                                        @NotNull File buildWorkingDir,
                                                        @NotNull CMakeConfiguration.Generator generator,
                                                        @NotNull CacheV2 cmakeCache,
                                                        @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache) throws CMakeApiException {
    List<CompileGroup> compileGroups = new ArrayList<>();

    JsonElement cgsElm = target.get("compileGroups");
    if (cgsElm == null) return compileGroups;

    // # compile groups
    for (JsonElement cgElm : cgsElm.getAsJsonArray()) {
      JsonObject compileGroup = cgElm.getAsJsonObject();

      String langID = compileGroup.get("language").getAsString();
      OCLanguageKind kind = CMakeApiProfileGenerationResult.toLanguageKind(langID);
      if (kind == null) {
        // A null placeholder keeps list positions equal to the JSON compileGroupIndex values that
        // sources refer to.
        compileGroups.add(null);
        continue;
      }

      CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      OCCompilerKind compilerKind = compilerInfo.compiler.getCompilerKind();

      // Framework handling inside getFlagFragments depends on the host machine's OS, not on the
      // generator.
      ArrayList<String> flagFragments = getFlagFragments(flagsFormat, generator, langID, compileGroup, compilerInfo, compilerKind, cmakeCache, myContext.environment.getHostMachine().getOs() == OS.macOS);

      // defines
      ArrayList<String> defineFragments = new ArrayList<>();
      JsonElement definesElm = compileGroup.get("defines");
      if (definesElm != null) {
        for (JsonElement defElm : definesElm.getAsJsonArray()) {
          String define = defElm.getAsJsonObject().get("define").getAsString();
          defineFragments.add(define);
        }
      }

      // Parsed flags and defines are filled in the second pass, once the common fragments are
      // known.
      compileGroups.add(new CompileGroup(kind, compilerKind, Collections.emptyList(), flagFragments, defineFragments));
    }

    // retrieving common flags and common defines
    Map<OCLanguageKind, List<String>> langToCommonFlags = new HashMap<>();
    Map<OCLanguageKind, List<String>> langToCommonDefines = new HashMap<>();

    // Example: two C++ groups with fragments [A,B] and [A,C] leave [A] as common; group one then
    // gets the parsed flags of B, and group two those of C.
    for (CompileGroup group : compileGroups) {
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;
      updateCommon(langToCommonFlags, kind, group.flagFragments);
      updateCommon(langToCommonDefines, kind, group.defineFragments);
    }

    Map<OCLanguageKind, Set<String>> commonFlagsByLanguage = toMembershipSets(langToCommonFlags);
    Map<OCLanguageKind, Set<String>> commonDefinesByLanguage = toMembershipSets(langToCommonDefines);

    for (CompileGroup group : compileGroups) {
      if (group == null) {
        continue;
      }
      OCLanguageKind kind = group.languageKind;
      CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);

      // Fragments are compared as whole strings before parsing, so the same flags in a different
      // fragment split are not treated as common.
      processUnique(commonFlagsByLanguage, kind, group.flagFragments,
                    frag -> group.flags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler)));

      CompilerSpecificSwitchBuilder defFlagBuilder = createSwitchBuilder(group.compilerKind);
      processUnique(commonDefinesByLanguage, kind, group.defineFragments, defFlagBuilder::withMacro);
      List<String> groupDefines = defFlagBuilder.buildRaw();
      group.defines.addAll(groupDefines);
    }

    // One settings entry per language that appears in at least one group; it replaces any entry
    // already in settingsMap for that language.
    for (Map.Entry<OCLanguageKind, List<String>> entry : langToCommonFlags.entrySet()) {
      OCLanguageKind kind = entry.getKey();
      CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);

      List<String> commonFlagFrags = entry.getValue();
      ArrayList<@NlsSafe String> commonFlags = new ArrayList<>();

      for (String frag : commonFlagFrags) {
        commonFlags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler));
      }

      // For CUDA, the configured host compiler is added only when no common flag already names one
      // and the configured value is not blank.
      boolean hasCCBinFlag = NVCCCompiler.getCCBinOption(commonFlags) != null;
      if (kind.isCuda() && !hasCCBinFlag && !StringUtil.isEmptyOrSpaces(myContext.result.getCudaHostCompiler())) {
        commonFlags.add(NVCCCompiler.getHostCompilerFlag(myContext.result.getCudaHostCompiler()));
      }

      CompilerSpecificSwitchBuilder defineBuilder = createSwitchBuilder(getCompilerInfo(compilers, kind).compiler.getCompilerKind());
      // Never null here, because both maps get an entry for a language in the same updateCommon
      // loop.
      List<String> commonDefineFrags = langToCommonDefines.get(kind);
      for (String define : commonDefineFrags) {
        defineBuilder.withMacro(define);
      }

      List<String> commonDefines = defineBuilder.buildRaw();
      Pair<String, String> result = CMakeApiProfileGenerationResult.resolveToExecutableOrGetFromCache(compilerInfo.path, buildWorkingDir, myContext.result.parameters.getEnvironment(), resolvedExecutableCache);
      String errorMessage = result.first;
      if (errorMessage != null) {
        // The fail logger's result is returned as is, and languages after this one get no settings
        // entry.
        return myContext.logger.fail(errorMessage);
      }
      String effectiveCompilerPath = result.second;
      settingsMap.put(
        kind,
        new CMakeConfigurationSettings(
          compilerInfo.compiler,
          new File(effectiveCompilerPath),
          commonFlags,
          commonDefines
        )
      );
    }

    return compileGroups;
  }

  /**
   * Gives flag fragments in a fixed order: the cache's COMPILER_ARG1 value, each include or
   * framework flag, the sysroot string, the target string, then the raw compileCommandFragments.
   * Each fragment is a unit when readCompileGroups looks for common fragments.
   */
  private static @NotNull ArrayList<@NotNull String> getFlagFragments(@NotNull CidrCompilerSwitches.Format flagsFormat,
                                                                     @NotNull CMakeConfiguration.Generator generatorConfiguration,
                                                                     @NotNull String langID,
                                                                     @NotNull JsonObject compileGroup,
                                                                     @NotNull CMakeApiProfileGenerationResult.CompilerInfo compilerInfo,
                                                                     @NotNull OCCompilerKind compilerKind,
                                                                     @NotNull CacheV2 cmakeCache,
                                                                     boolean isMacOS) {
    // to distinguish common settings against individual ones we mimic CLion model by using cidr compiler switch builder
    // for every file and target

    // sysroot
    CompilerSpecificSwitchBuilder sysrootFlagBuilder = createSwitchBuilder(compilerKind);
    JsonObject sysrootObj = compileGroup.getAsJsonObject("sysroot");
    if (sysrootObj != null) {
      String sysroot = sysrootObj.get("path").getAsString();
      sysrootFlagBuilder.withSysroot(sysroot);
    }
    else if (generatorConfiguration.generatorSpec.getGeneratorType() == CMakeGeneratorType.XCODE.INSTANCE) {
      // for Xcode, fall back to CMAKE_OSX_SYSROOT from the cache
      CMakeVariable osxSysrootVariable = cmakeCache.getVariables().get(("CMAKE_OSX_SYSROOT"));
      if (osxSysrootVariable != null && osxSysrootVariable.getValue() != null) {
        sysrootFlagBuilder.withSysroot(osxSysrootVariable.getValue());
      }
    }

    // targetArch
    CompilerSpecificSwitchBuilder targetFlagBuilder = createSwitchBuilder(compilerKind);
    if (compilerInfo.target != null && !compilerInfo.target.isEmpty()) {
      targetFlagBuilder.withTarget(compilerInfo.target);
    }

    var incFlagBuilder = createSwitchBuilder(compilerKind);

    if (!CMakeGeneratorType.isVS(generatorConfiguration.generatorSpec.getGeneratorType())) {
      incFlagBuilder.withPosixSearchPathFlags();
    }

    // includes
    JsonElement includesElm = compileGroup.get("includes");
    if (includesElm != null) {
      // Seeded with the compiler's implicit framework directories, so those and repeated parents
      // are not added again; this applies only to ".framework" include paths, not to the
      // "frameworks" array below.
      var addedFrameworkDirs = new HashSet<String>(compilerInfo.implicitFrameworkDirs);
      for (JsonElement incElm : includesElm.getAsJsonArray()) {
        JsonObject include = incElm.getAsJsonObject();
        boolean isSystem = CMakeApiProfileGenerationResult.getBool(include, "isSystem");
        String pathString = include.get("path").getAsString();

        // include paths that look like framework paths are added as framework search path flags (-F...)
        if (isMacOS && pathString.endsWith(".framework")) {
          Path incFile = Path.of(pathString);
          if (!Files.isDirectory(incFile)) {
            continue;
          }
          String searchPath = incFile.getParent().toAbsolutePath().toString();
          if (addedFrameworkDirs.add(searchPath)) {
            incFlagBuilder = isSystem ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath)
                                      : incFlagBuilder.withFrameworkSearchPath(searchPath);
          }
          continue;
        }

        incFlagBuilder = isSystem ? incFlagBuilder.withSystemIncludePath(pathString) : incFlagBuilder.withIncludePath(pathString);
      }
    }

    JsonElement frameworksElm = compileGroup.get("frameworks");
    if (frameworksElm != null) {
      for (JsonElement frameworkElm : frameworksElm.getAsJsonArray()) {
        JsonObject framework = frameworkElm.getAsJsonObject();
        boolean isSystem = CMakeApiProfileGenerationResult.getBool(framework, "isSystem");
        String path = framework.get("path").getAsString();
        File frameworkFile = new File(path);
        // the parent directory of the framework is used as the search path
        String searchPath = frameworkFile.getParent();
        incFlagBuilder = isSystem ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath) : incFlagBuilder.withFrameworkSearchPath(
          searchPath);
      }
    }

    ArrayList<String> flagFragments = new ArrayList<>();

    // Example: langID "CXX" looks up CMAKE_CXX_COMPILER_ARG1.
    String argVariableName = "CMAKE_<LANG>_COMPILER_ARG1".replace("<LANG>", langID);
    CMakeVariable argVariable = cmakeCache.getVariables().get(argVariableName);
    if (argVariable != null && argVariable.getValue() != null) {
      // extra compiler argument from the CMake cache goes first
      flagFragments.add(argVariable.getValue());
    }

    flagFragments.addAll(incFlagBuilder.build().getList(flagsFormat));
    flagFragments.add(sysrootFlagBuilder.build().getCommandLineString(flagsFormat));
    flagFragments.add(targetFlagBuilder.build().getCommandLineString(flagsFormat));
    JsonElement ccfElm = compileGroup.get("compileCommandFragments");
    if (ccfElm != null) {
      JsonArray compileCodeFrags = ccfElm.getAsJsonArray();

      for (JsonElement frag : compileCodeFrags) {
        String fragText = frag.getAsJsonObject().get("fragment").getAsString();
        flagFragments.add(fragText);
      }
    }
    return flagFragments;
  }

  /**
   * The whole file name must end with a language suffix such as "_cxx.cxx" or "_c.c"; for example,
   * "unity_0_cxx.cxx" matches.
   */
  private static final Pattern UNITY_SOURCE_PATTERN = Pattern.compile("(?<prefixandbucket>.*)(?<extension>_c\\.c|_cxx\\.cxx|_cu\\.cu|_m\\.m|_mm\\.mm)");
  private static final String UNITY_FOLDER = "Unity";

  /**
   * Fallback order for headers: C++ first, then C, then CUDA. resolveInterfaceSourceLanguage uses
   * it only for kinds that have a compiler.
   */
  private static final List<OCLanguageKind> HEADER_LANGUAGE_PRIORITY = List.of(CLanguageKind.CPP, CLanguageKind.C, CUDALanguageKind.CUDA);
  /**
   * Appears only in the backtrace-limit message; the loop compares depth with the literal 100.
   */
  private static final int MAX_DEPTH = 100;
  /**
   * Matches a ":<digits>:EVAL" ending only at the end of the path.
   */
  private static final Regex EVAL_FILE_EXTENSION = new Regex(":[0-9]+:EVAL$");

  /**
   * Splits a fragment into arguments by the environment's flag format, then lets the compiler kind
   * adjust precompiled-header switches on a mutable copy and returns its result.
   */
  private static @NotNull List<@NotNull String> readCompilerFlags(@NotNull String flagStr,
                                                                  @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                                  @NotNull CMakeCompiler compiler) {
    List<@NlsSafe String> flags = CidrSwitchBuilder.parseArgs(flagStr, flagsFormat);

    var mutableFlags = new ArrayList<>(flags);
    return compiler.getCompilerKind().fixPchSwitches(mutableFlags);
  }

  /**
   * Reports a missing compiler through the fail logger and returns the map value, which is
   * non-null when the compiler exists.
   */
  private @NotNull CMakeApiProfileGenerationResult.CompilerInfo getCompilerInfo(@NotNull Map<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> compilers,
                                                                                @NotNull OCLanguageKind kind) throws CMakeApiException {
    CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = compilers.get(kind);
    if (compilerInfo == null) {
      myContext.logger.fail(CMakeBundle.message("cmake.api.no.compiler.found.for", kind));
    }
    return compilerInfo;
  }

  /**
   * Each call wraps a fresh CidrSwitchBuilder, so builders never share collected switches.
   */
  private static @NotNull CompilerSpecificSwitchBuilder createSwitchBuilder(@NotNull OCCompilerKind compilerKind) {
    CompilerSpecificSwitchBuilder switchBuilder = compilerKind.getSwitchBuilder(new CidrSwitchBuilder());
    return switchBuilder;
  }

  /**
   * Turns the common-fragment lists into sets for membership checks in processUnique; the lists
   * stay in use for ordered output.
   */
  private static @NotNull Map<OCLanguageKind, Set<String>> toMembershipSets(@NotNull Map<OCLanguageKind, List<String>> byLanguage) {
    Map<OCLanguageKind, Set<String>> result = new HashMap<>(byLanguage.size());
    byLanguage.forEach((kind, fragments) -> result.put(kind, new HashSet<>(fragments)));
    return result;
  }

  /**
   * Passes, in order, each fragment that is not common for the language; repeated fragments are
   * passed each time. The map must hold an entry for kind.
   */
  private static void processUnique(@NotNull Map<OCLanguageKind, Set<String>> commonSettings,
                                    @NotNull OCLanguageKind kind,
                                    @NotNull List<String> fragments,
                                    @NotNull Consumer<String> c) {
    Set<String> commonFrags = commonSettings.get(kind);
    for (String frag : fragments) {
      if (!commonFrags.contains(frag)) {
        c.accept(frag);
      }
    }
  }

  /**
   * The first group of a language sets the list; later groups keep only fragments they share, in
   * the first group's order. For example, [A,B,C] followed by [C,A] leaves [A,C].
   */
  private static void updateCommon(Map<OCLanguageKind, List<String>> langToCommonFlags,
                                   OCLanguageKind kind,
                                   List<String> groupFragments) {
    List<String> commonFlags = langToCommonFlags.get(kind);
    if (commonFlags == null) {
      commonFlags = new ArrayList<>(groupFragments);
      langToCommonFlags.put(kind, commonFlags);
    }
    else {
      Set<String> retained = new HashSet<>(groupFragments);
      commonFlags.removeIf(flag -> !retained.contains(flag));
    }
  }

  /**
   * Parses each fragment of link.commandFragments and joins the results in order; a target without
   * link data or fragments has no linker flags.
   */
  private static @NotNull List<@NotNull String> readTargetLinkerFlags(@NotNull JsonObject target, CidrCompilerSwitches.Format flagsFormat) {
    JsonElement linkElm = target.get("link");
    if (linkElm == null) return Collections.emptyList();

    JsonElement fragmentsElm = linkElm.getAsJsonObject().get("commandFragments");
    if (fragmentsElm == null) return Collections.emptyList();

    List<@NlsSafe String> allFlags = new ArrayList<>();
    for (JsonElement fragment : ((JsonArray)fragmentsElm)) {
      String flagsText = fragment.getAsJsonObject().get("fragment").getAsString();
      List<@NlsSafe String> flags = CidrSwitchBuilder.parseArgs(flagsText, flagsFormat);
      allFlags.addAll(flags);
    }
    return allFlags;
  }

  private @Nullable File readTargetProductFile(@NotNull JsonObject target,
                                               @NotNull File topLevelBuildDir,
                                               @NotNull CPPEnvironment environment,
                                               @NotNull String targetName) {
    // A generator hook can force "not found" for a target and profile pair, which makes
    // loadTargetInfo report a missing product.
    boolean emulateNotFound = myContext.result.myGenerator.shouldEmulateProductNotFoundForTargetAndProfile(
      Pair.create(targetName, myContext.result.parameters.getProfileName())
    );
    if (emulateNotFound) return null;

    JsonArray artifacts = target.getAsJsonArray("artifacts");
    // Without artifacts, the guess is the target name directly under the top-level build
    // directory; otherwise only the first artifact is used.
    if (artifacts == null || artifacts.isEmpty()) {
      return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, targetName);
    }
    String path = artifacts.get(0).getAsJsonObject().get("path").getAsString();
    return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, path);
  }


  /**
   * Holds one compile group. flagFragments and defineFragments are raw input shared in the
   * common-fragment checks, while flags and defines get only the parsed values that are unique to
   * this group. Every group built in this class has empty leadFlags.
   */
  private static final class CompileGroup {
    final @NotNull OCLanguageKind languageKind;
    final @NotNull OCCompilerKind compilerKind;
    final @NotNull List<@NlsSafe String> leadFlags;
    final @NotNull List<@NlsSafe String> flagFragments;
    final @NotNull List<@NlsSafe String> flags = new ArrayList<>();
    final @NotNull List<@NlsSafe String> defineFragments;
    final @NotNull List<@NlsSafe String> defines = new ArrayList<>();

    CompileGroup(@NotNull OCLanguageKind kind,
                 @NotNull OCCompilerKind compilerKind,
                 @NotNull List<@NlsSafe String> leadFlags,
                 @NotNull List<@NlsSafe String> flagFragments,
                 @NotNull List<@NlsSafe String> defineFragments) {
      languageKind = kind;
      this.compilerKind = compilerKind;
      this.leadFlags = leadFlags;
      this.flagFragments = flagFragments;
      this.defineFragments = defineFragments;
    }
  }
}
