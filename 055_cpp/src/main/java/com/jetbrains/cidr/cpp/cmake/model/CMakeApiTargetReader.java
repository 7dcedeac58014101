/*
 * Turns one target object from CMake's file-API code model into a CMakeProfileTargetInfo.
 * loadTargetInfo is the entry point. It walks the target's backtrace to find the CMake files that
 * define it, reads its compile groups into per-group flags and defines plus per-language common
 * settings, and assigns each source file to a compile group. It then fills in the product file,
 * linker flags and folder. All inputs come from a shared Context whose missing-file set, common
 * info and executable cache are written to, so they accumulate across every target read with the
 * same Context. Problems are reported through the Context's fail logger.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.CMakeBundle;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger;
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils;
import com.jetbrains.cidr.cpp.cmake.model.api.model.CacheV2;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileSet;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileV1;
import com.jetbrains.cidr.cpp.cmake.model.api.model.FilesV1;
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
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

/**
 * Reads targets against one Context; myResult and myLogger are the Context's own result and
 * logger, kept in fields for short access.
 */
class CMakeApiTargetReader {

  private static final Logger LOG = Logger.getInstance(CMakeApiTargetReader.class);

  /**
   * One entry per element of the target's "compileGroups" array. The fragment lists hold raw
   * strings. The flags and defines lists are filled by readCompileGroups with only the fragments
   * that are not common to every group of the same language.
   */
  private static final class CompileGroup {
    @NotNull
    final OCLanguageKind languageKind;
    @NotNull
    final OCCompilerKind compilerKind;

    /**
     * readCompileGroups always passes an empty list here.
     */
    @NotNull
    final List<String> leadFlags;

    // fragments that are to be parsed
    @NotNull
    final List<String> flagFragments;

    // resulting flags
    @NotNull
    final List<String> flags = new ArrayList<>();

    // define fragments that are to be parsed
    @NotNull
    final List<String> defineFragments;

    // resulting defines
    @NotNull
    final List<String> defines = new ArrayList<>();


    CompileGroup(@NotNull OCLanguageKind kind,
                 @NotNull OCCompilerKind compilerKind,
                 @NotNull List<String> leadFlags,
                 @NotNull List<String> flagFragments,
                 @NotNull List<String> defineFragments) {
      languageKind = kind;
      this.compilerKind = compilerKind;
      this.leadFlags = leadFlags;
      this.flagFragments = flagFragments;
      this.defineFragments = defineFragments;
    }
  }


  /**
   * Looks up CUDA info by the parent directory of each source path, resolved against the top-level
   * source directory. Results come back in source order, with one entry per matching source, so
   * several sources in one directory add the same info more than once. There is no result when
   * "sources" is missing or empty.
   */
  private static @NotNull List<CMakeGeneratorUtils.@NotNull CudaTargetInfo> getCudaInfoForCurrentTarget(@NotNull JsonObject target,
                                                                                                     @NotNull CPPEnvironment environment,
                                                                                                     @NotNull File topLevelSourceDir,
                                                                                                     @NotNull Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo) {
    ArrayList<CMakeGeneratorUtils.CudaTargetInfo> targetInfo = new ArrayList<>();
    JsonArray sourcesArray = target.getAsJsonArray("sources");
    if (sourcesArray == null || sourcesArray.isEmpty()) return targetInfo;

    for (JsonElement sourceElem : sourcesArray) {
      JsonObject currentTargetObj = sourceElem.getAsJsonObject();
      if (currentTargetObj == null) continue;

      JsonElement pathElm = currentTargetObj.get("path");
      if (pathElm == null) continue;

      String sourcePath = pathElm.getAsString();
      File sourceFileDir = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, sourcePath).getParentFile();

      CMakeGeneratorUtils.CudaTargetInfo info = cudaInfo.get(sourceFileDir);
      if (info != null) {
        targetInfo.add(info);
      }
    }

    return targetInfo;
  }

  /**
   * Inputs shared by every target of one profile. missingFiles, commonInfo and
   * resolvedExecutableCache are written to while targets are read, so they collect data across all
   * targets.
   */
  record Context(@NotNull CMakeApiProfileGenerationResult result,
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
                 @NotNull Set<String> missingFiles) {}

  private final @NotNull Context myContext;
  private final @NotNull CMakeApiProfileGenerationResult myResult;
  private final @NotNull CMakeApiFailLogger myLogger;

  CMakeApiTargetReader(Context context) {
    myContext = context;
    myResult = context.result;
    myLogger = context.logger;
  }

  /**
   * Matches only at the end of the string, for example "src/CMakeLists.txt:12:EVAL" becomes
   * "src/CMakeLists.txt".
   */
  private static final Regex EVAL_FILE_EXTENSION = new Regex(":[0-9]+:EVAL$");

  /**
   * Starts at the node whose index is the target's "backtrace" (0 when absent) and follows
   * "parent" links outward. It keeps each frame's file if that file is not listed in the CMake
   * inputs as isCMake and the frame has a line. The returned collection is never empty: a blank
   * entry stands for the top-level CMakeLists.txt, which loadTargetInfo relies on.
   */
  private @NotNull Collection<String> findTargetCMakePath(@NotNull JsonObject target) throws CMakeApiException {
    final JsonElement traceElm = target.get("backtrace");
    final int traceNum = traceElm == null ? 0 : traceElm.getAsInt();
    final JsonObject traceGraph = CMakeApiJsonUtils.getJsonObject(target, "backtraceGraph", myLogger);
    final JsonArray traceNodes = CMakeApiJsonUtils.getJsonArray(traceGraph, "nodes", myLogger);

    // The blank entry is later read as the top-level CMakeLists.txt, so a target without backtrace
    // data still gets a defining file.
    if (traceNodes.isEmpty()) {
      myLogger.fail(CMakeBundle.message("cmake.api.no.backtrace"));
      return Collections.singletonList("");
    }

    List<Pair<String, Integer>> result = new ArrayList<>();

    JsonObject traceNode = traceNodes.get(traceNum).getAsJsonObject();
    int depth = 0;
    while (true) {
      // A node without "file" ends the walk but keeps the frames collected so far.
      if (traceNode == null || traceNode.get("file") == null) {
        myLogger.fail(CMakeBundle.message("cmake.api.cant.find.the.trace.node"));
        break;
      }
      int fileIdx = traceNode.get("file").getAsInt();
      String path = CMakeApiJsonUtils.getJsonArray(traceGraph, "files", myLogger).get(fileIdx).getAsString();

      // Strip the trailing ":<line>:EVAL" suffix so the path can be looked up among the CMake inputs
      path = EVAL_FILE_EXTENSION.replace(path, "");

      final FileV1 fileV1 = myContext.cmakeFiles.getInputs().get(path);
      // Frames without a line number are skipped, as are files known to the inputs as CMake's own.
      if ((fileV1 == null || !fileV1.isCMake()) && traceNode.get("line") != null) {
        result.add(Pair.create(path, traceNode.get("line").getAsInt()));
      }

      JsonElement parentNum = traceNode.get("parent");
      if (parentNum == null) break;

      traceNode = traceNodes.get(parentNum.getAsInt()).getAsJsonObject();
      // The depth is checked after moving to the parent, so nodes are processed at depths 0
      // through MAX_DEPTH (101 nodes) before the walk gives up and appends a blank marker.
      if (depth >= MAX_DEPTH) {
        myLogger.fail(CMakeBundle.message("cmake.api.backtrace.limit.reached", MAX_DEPTH));
        result.add(Pair.create("", null));
        break;
      }
      depth++;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("CMake path for target " + CMakeApiProfileGenerationResult.getName(target) + "\n" +
                result.stream().map(pair -> pair.getFirst() + ":" + pair.getSecond()).collect(Collectors.joining("\n")));
    }
    // Guarantees a non-empty result, so the check in loadTargetInfo only guards against this
    // method changing.
    if (result.isEmpty()) {
      result.add(Pair.create("", null));
    }

    // Line numbers are dropped and duplicates merged. The set keeps the backtrace order from the
    // outermost frame in, so the innermost file, the one that defines the target, ends up as
    // lastFile in loadTargetInfo.
    Collections.reverse(result);
    return result.stream().map(pair -> pair.getFirst()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Order matters. Backtrace files and build directory come first, then compile groups, which fill
   * commonLangSettings. CUDA entries are seeded into the source map next, then each source is
   * mapped to its group. Only after that can adjustLanguageSettingsMap use the language kinds
   * collected in predef2GenKinds.
   */
  CMakeProfileTargetInfo loadTargetInfo(@NotNull JsonObject target) throws CMakeApiException {

    var buildType = myContext.buildType;
    var generator = myContext.generator;
    var topLevelSourceDir = myContext.topLevelSourceDir;
    var topLevelBuildDir = myContext.topLevelBuildDir;
    var cmakeCache = myContext.cmakeCache;
    var compilers = myContext.compilers;
    var commonInfo = myContext.commonInfo;
    var cudaInfo = myContext.cudaInfo;
    var resolvedExecutableCache = myContext.resolvedExecutableCache;
    var environment = myContext.environment;

    final CidrCompilerSwitches.Format flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(environment);

    final String targetName = CMakeApiProfileGenerationResult.getName(target);
    final String targetType = target.get("type").getAsString();

    Collection<String> findTargetCMakePaths = findTargetCMakePath(target);
    if (findTargetCMakePaths.isEmpty()) {
      throw new IllegalStateException("findTargetCMakePath can't return empty list");
    }

    File lastFile = null;
    // Every backtrace file is registered as a dependency even when it does not exist; missing
    // names also go into the shared missingFiles set. After the loop lastFile is the last entry of
    // the ordered set.
    for (String traceCMakePath : findTargetCMakePaths) {
      if (traceCMakePath.isBlank()) {
        traceCMakePath = "CMakeLists.txt";
      }
      lastFile = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, traceCMakePath);

      if (!lastFile.exists()) {
        myContext.missingFiles.add(traceCMakePath);
      }

      commonInfo.addDependencyFile(lastFile);
    }

    // "paths.build" is relative to the top-level build directory.
    final String relativeBuildDir = CMakeApiJsonUtils.getJsonObject(target, "paths", myLogger).get("build").getAsString();

    final File buildDir = CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, relativeBuildDir);

    if (!buildDir.exists()) {
      myLogger.fail(CMakeBundle.message("cmake.api.no.build.dir.at", buildDir.getPath()));
    }

    // Filled with one entry per language by readCompileGroups and extended by addCudaCmakeTargets
    // before it becomes the target's per-language settings.
    final Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings = new HashMap<>();

    // The list lines up index by index with the JSON "compileGroups" array, with null where the
    // language is unknown, so a source's compileGroupIndex can index it directly.
    List<CompileGroup> compileGroups =
      readCompileGroups(target, compilers, flagsFormat, commonLangSettings, buildDir, generator, cmakeCache, resolvedExecutableCache);

    List<FileSet> fileSets = readFileSets(target);

    // CUDA entries are added first; a source read below for the same file replaces them, since put
    // overwrites.
    final Map<File, CMakeFileSettings> sourceMap = FileCollectionFactory.createCanonicalFileMap();

    List<CMakeGeneratorUtils.CudaTargetInfo> cudaTargetInfo =
      getCudaInfoForCurrentTarget(target, environment, topLevelSourceDir, cudaInfo);
    for (CMakeGeneratorUtils.CudaTargetInfo targetInfo : cudaTargetInfo) {
      myResult.addCudaCmakeTargets(targetInfo, commonLangSettings, sourceMap);
    }

    // Filled by getEffectiveLanguageKind while sources are read and consumed by
    // adjustLanguageSettingsMap afterwards.
    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds = new HashMap<>();

    List<JsonElement> sources = CMakeApiJsonUtils.getJsonArray(target, "sources", myLogger).asList();
    // Both fallbacks are used only for sources that carry no compileGroupIndex.
    List<Integer> sourceGroupToCompileGroupIndex = buildSourceGroupToCompileGroupIndex(target, sources);
    int unityCompileGroupIndex = getUnityCompileGroupIndex(sources);

    for (JsonElement srcElm : sources) {
      final JsonObject src = srcElm.getAsJsonObject();

      final boolean isGeneratedSource = CMakeApiProfileGenerationResult.getBool(src, "isGenerated");
      final String path = src.get("path").getAsString();

      // A generated source is dropped when the advanced setting excludes generated files. It is
      // also dropped when its name is neither a source nor a header type.
      if (isGeneratedSource &&
          (AdvancedSettings.getBoolean("cmake.exclude.generated.project.files") ||
           (!OCFileTypeHelpers.isSourceFile(path) && !OCFileTypeHelpers.isHeaderFile(path)))) continue;

      File srcFile = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, path);

      // Registered before the group lookup, so a file without a compile group still counts as a
      // source in the common info but gets no entry in sourceMap.
      commonInfo.addSourceFile(srcFile);

      JsonElement cgElm = src.get("compileGroupIndex");
      int cgIdx = getCompileGroupIndex(cgElm, src, sources, sourceGroupToCompileGroupIndex, unityCompileGroupIndex);
      // Headers often have no compile group, so only files recognised as sources are warned about.
      if (cgIdx < 0 || compileGroups.size() <= cgIdx) {
        if (OCFileTypeHelpers.isSourceFile(path)) {
          LOG.warn("Can't find compile group for " + path);
        }
        continue;
      }

      CompileGroup group = compileGroups.get(cgIdx);

      // Null groups are the ones whose language toLanguageKind did not recognise.
      if (group == null) continue;

      boolean isModule = false;
      JsonElement fileSetIndex;
      // fileSetIndex indexes the list from readFileSets, which keeps JSON order; a CXX_MODULES set
      // marks the file as a module.
      if ((fileSetIndex = src.get("fileSetIndex")) != null) {
        int index = fileSetIndex.getAsInt();
        if (fileSets.get(index).getType() == FileSet.FileSetType.CXX_MODULES) {
          isModule = true;
        }
      }

      OCLanguageKind effectiveLangKind =
        CMakeProfileGenerationResult.getEffectiveLanguageKind(srcFile.getName(), group.languageKind, predef2GenKinds);

      // Every file of a group is given that group's own leadFlags, flags and defines lists.
      CMakeFileSettings settings =
        new CMakeFileSettings(effectiveLangKind, null, group.leadFlags, group.flags, group.defines, isModule);
      sourceMap.put(srcFile, settings);
    }

    // buildDir is passed in two argument positions.
    final CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(environment, lastFile, myResult.parameters.getGenerationDir(),
                                                                   buildDir, targetName, CMakeConfiguration.TargetType.fromString(
      targetType), generator, buildType, buildDir);
    info.productFile = readTargetProductFile(target, topLevelBuildDir, environment, info.targetName);
    // Utility targets are expected to lack a product file, so only other target types are
    // reported.
    if (info.productFile == null && info.targetType != CMakeConfiguration.TargetType.UTILITY) {
      myResult.reportNoProductFile(info);
    }

    CMakeProfileGenerationResult.adjustLanguageSettingsMap(commonLangSettings, predef2GenKinds);
    info.perLanguageSettings = commonLangSettings;
    info.linkerFlags = readTargetLinkerFlags(target, flagsFormat);
    info.sources = sourceMap;

    if (AdvancedSettings.getBoolean("cmake.group.targets.by.folder.property")) {
      info.folder = readFolder(target);
    }

    return info;
  }

  /**
   * Collects the compileGroupIndex values of the Unity sources. Gson compares primitives by value,
   * so equal indexes collapse into one. Returns -1 when no Unity source has an index. With several
   * distinct indexes, which one is returned depends on HashSet order.
   */
  private static int getUnityCompileGroupIndex(@NotNull List<JsonElement> sources) {
    final List<JsonElement> unitySources = sources.stream().filter(e -> isUnitySource(e)).toList();
    final Set<JsonElement> unityCompileGroups =
      unitySources.stream().map(e -> e.getAsJsonObject().get("compileGroupIndex")).filter(Objects::nonNull).collect(Collectors.toSet());

    // Several compile groups for the Unity files: warn and take any of them
    if (unityCompileGroups.size() > 1) {
      LOG.warn("More than one compile group found for " + unitySources);
    }

    return unityCompileGroups.isEmpty() ? -1 : unityCompileGroups.iterator().next().getAsInt();
  }

  /**
   * Only the last two path components are checked. For example
   * "build/app.dir/Unity/unity_0_cxx.cxx" has parent folder "Unity" and a name ending in
   * "_cxx.cxx", so it is a Unity source. A single-component path is never one, and the folder name
   * is compared case-sensitively.
   */
  private static boolean isUnitySource(@NotNull JsonElement e) {
    final JsonElement pathElement = e.getAsJsonObject().get("path");
    if (pathElement == null) return false;

    Path path = Path.of(pathElement.getAsString());
    int nameCount = path.getNameCount();
    if (nameCount < 2) return false;

    Path subPath = path.subpath(nameCount - 2, nameCount);
    String parentFolderName = subPath.getParent().getFileName().toString();

    if (UNITY_FOLDER.equals(parentFolderName)) {
      String fileName = subPath.getFileName().toString();
      return UNITY_SOURCE_PATTERN.matcher(fileName).matches();
    }

    return false;
  }

  private static final int MAX_DEPTH = 100;

  /**
   * Returns the optional "folder" object's "name", or null when the target has no folder.
   */
  private static @Nullable String readFolder(@NotNull JsonObject target) throws CMakeApiException {
    JsonObject folderObject = CMakeApiJsonUtils.getOptionalJsonObject(target, "folder");
    if (folderObject == null) return null;

    return folderObject.get("name").getAsString();
  }

  /**
   * An explicit index always wins. Without one, the registry flag decides whether to guess at all.
   * A guess is made only for known file types, by taking the index recorded for the file's source
   * group. For example, sourceGroupIndex 1 with mapping [0, 2] gives 2. If the group had no
   * indexed source (-1), the Unity group index is used when the second flag allows it; otherwise
   * -1 is returned.
   */
  private static int getCompileGroupIndex(@Nullable JsonElement cgElm,
                                          @NotNull JsonObject src,
                                          @NotNull List<JsonElement> sources,
                                          @NotNull List<Integer> sourceGroupToCompileGroupIndex,
                                          int unityCompileGroupIndex) {
    if (cgElm != null) {
      return cgElm.getAsInt();
    }

    if (!Registry.is("cmake.find.matching.compile.group.if.not.set")) return -1;

    String pathAttribute = src.get("path").getAsString();
    if (OCFileTypeHelpers.isKnownFileType(pathAttribute)) {
      // No compile group reported: take the one of the file's source group
      int sourceGroupIndex = src.get("sourceGroupIndex").getAsInt();

      if (sourceGroupIndex < sources.size()) {
        Integer idx = sourceGroupToCompileGroupIndex.get(sourceGroupIndex);
        if (idx < 0 && Registry.is("cmake.find.matching.compile.group.fall.back.to.unity.group")) {
          return unityCompileGroupIndex;
        }
        return idx;
      }
    }

    return -1;
  }

  /**
   * Builds one slot per source group, starting at -1, and writes in the compileGroupIndex of each
   * member source that has one. For example, a group with sources {3, 5}, where only source 5 has
   * index 1, maps to 1. When members carry different indexes, the one iterated last wins. A target
   * without "sourceGroups" gives an empty list.
   */
  private static List<Integer> buildSourceGroupToCompileGroupIndex(@NotNull JsonObject target, @NotNull List<JsonElement> sources) {
    JsonElement srcGrsElm = target.get("sourceGroups");

    if (srcGrsElm == null) {
      return Collections.emptyList();
    }

    JsonArray sourceGroupsArray = srcGrsElm.getAsJsonArray();
    List<Integer> result = new ArrayList<>(Collections.nCopies(sourceGroupsArray.size(), -1));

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

  private static final String UNITY_FOLDER = "Unity";
  /**
   * The whole file name must end in a language-matched Unity suffix such as "_c.c" or "_cxx.cxx";
   * the named groups are not read here.
   */
  private static final Pattern UNITY_SOURCE_PATTERN = Pattern.compile("(?<prefixandbucket>.*)(?<extension>_c\\.c|_cxx\\.cxx|_cu\\.cu|_m\\.m|_mm\\.mm)");

  /**
   * Keeps JSON order so fileSetIndex can index the result. A type name the enum lacks becomes
   * UNKNOWN instead of failing the target.
   */
  private static List<FileSet> readFileSets(JsonObject target) {
    List<FileSet> fileSets = new ArrayList<>();

    JsonElement fileSetsElement = target.get("fileSets");
    if (fileSetsElement == null) {
      return fileSets;
    }

    for (JsonElement fileSetElm : fileSetsElement.getAsJsonArray()) {
      JsonObject fileSet = fileSetElm.getAsJsonObject();
      String type = fileSet.get("type").getAsString();

      FileSet.FileSetType fileSetType;
      try {
        fileSetType = FileSet.FileSetType.valueOf(type);
      } catch (IllegalArgumentException ex) {
        CPPLog.LOG.debug("Unknown file set type: " + type);
        fileSetType = FileSet.FileSetType.UNKNOWN;
      }
      fileSets.add(new FileSet(fileSetType));
    }

    return fileSets;
  }

  /**
   * Works in passes. First each JSON group gets its raw flag and define fragments. Then, per
   * language, the fragments shared by all groups are found by intersection. Each group then parses
   * only its non-shared fragments into flags and defines. Last, the shared fragments of each
   * language are parsed into a CMakeConfigurationSettings with the resolved compiler path. For
   * example, two CXX groups with ["-O2", "-Wall"] and ["-O2", "-g"] share ["-O2"] and keep "-Wall"
   * and "-g" respectively.
   */
  private @NotNull List<CompileGroup> readCompileGroups(@NotNull JsonObject target,
                                                        @NotNull Map<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> compilers,
                                                        @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                        @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                                                        @NotNull File buildWorkingDir, @NotNull CMakeConfiguration.Generator generator,
                                                        @NotNull CacheV2 cmakeCache,
                                                        @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache)
    throws CMakeApiException {
    List<CompileGroup> compileGroups = new ArrayList<>();
    JsonElement cgsElm = target.get("compileGroups");
    if (cgsElm == null) return compileGroups;

    for (JsonElement cgElm : cgsElm.getAsJsonArray()) {
      JsonObject compileGroup = cgElm.getAsJsonObject();
      String langID = compileGroup.get("language").getAsString();
      OCLanguageKind kind = CMakeProfileGenerationResult.toLanguageKind(langID);
      if (kind == null) {
        // Null keeps later indexes aligned with the JSON array.
        compileGroups.add(null);
        continue;
      }

      var compilerInfo = getCompilerInfo(compilers, kind);
      var compilerKind = compilerInfo.compiler.getCompilerKind();

      // Framework handling inside getFlagFragments depends on the host OS, not on the target.
      var flagFragments = getFlagFragments(flagsFormat, generator, langID, compileGroup, compilerInfo, compilerKind, cmakeCache,
                                           myContext.environment.getHostMachine().getOs() == OS.macOS);

      List<String> defineFragments = new ArrayList<>();
      JsonElement definesElm = compileGroup.get("defines");
      if (definesElm != null) {
        for (JsonElement defElm : definesElm.getAsJsonArray()) {
          String define = defElm.getAsJsonObject().get("define").getAsString();
          defineFragments.add(define);
        }
      }

      List<String> leadFlags = Collections.emptyList();

      compileGroups.add(new CompileGroup(kind, compilerKind, leadFlags, flagFragments, defineFragments));
    }

    Map<OCLanguageKind, List<String>> langToCommonFlags = new HashMap<>();
    Map<OCLanguageKind, List<String>> langToCommonDefines = new HashMap<>();

    // For each language the first group's fragments seed the common list and every further group
    // narrows it, so the list ends as the intersection.
    for (CompileGroup group : compileGroups) {
      if (group == null) continue;

      OCLanguageKind kind = group.languageKind;
      updateCommon(langToCommonFlags, kind, group.flagFragments);
      updateCommon(langToCommonDefines, kind, group.defineFragments);
    }

    for (CompileGroup group : compileGroups) {
      if (group == null) continue;

      var kind = group.languageKind;
      CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      // Each unique fragment is parsed on its own and appended, keeping fragment order in
      // group.flags.
      processUnique(langToCommonFlags, kind, group.flagFragments,
                    fragment -> {
                      group.flags.addAll(readCompilerFlags(fragment, flagsFormat, compilerInfo.compiler));
                    });
      var defFlagBuilder = createSwitchBuilder(group.compilerKind);

      processUnique(langToCommonDefines, kind, group.defineFragments,
                    fragment -> {
                      defFlagBuilder.withMacro(fragment);
                    });

      List<String> groupDefines = defFlagBuilder.buildRaw();
      group.defines.addAll(groupDefines);
    }

    // langToCommonDefines has the same keys as this map, because updateCommon fills both for every
    // non-null group, so the lookup below finds a list.
    for (Map.Entry<OCLanguageKind, List<String>> entry : langToCommonFlags.entrySet()) {
      OCLanguageKind kind = entry.getKey();
      var compilerInfo = getCompilerInfo(compilers, kind);

      List<String> commonFlagFrags = entry.getValue();

      List<@NlsSafe String> commonFlags = new ArrayList<>();
      for (String frag : commonFlagFrags) {
        commonFlags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler));
      }

      // For CUDA, the project's host compiler is appended as a flag unless the common flags
      // already name one through the ccbin option.
      boolean hasCCBinFlag = NVCCCompiler.getCCBinOption(commonFlags) != null;
      if (kind.isCuda() && !hasCCBinFlag && !StringUtil.isEmptyOrSpaces(myResult.getCudaHostCompiler())) {
        commonFlags.add(NVCCCompiler.getHostCompilerFlag(myResult.getCudaHostCompiler()));
      }

      CompilerSpecificSwitchBuilder defineBuilder = createSwitchBuilder(getCompilerInfo(compilers, kind).compiler.getCompilerKind());

      List<String> commonDefineFrags = langToCommonDefines.get(kind);

      for (String define : commonDefineFrags) {
        defineBuilder.withMacro(define);
      }

      List<String> commonDefines = defineBuilder.buildRaw();

      // The cache comes from the Context, so each compiler path is resolved once across targets;
      // first holds an error message, second the resolved path.
      Pair<String, String> result =
        CMakeProfileGenerationResult.resolveToExecutableOrGetFromCache(compilerInfo.path, buildWorkingDir,
                                                                       myResult.parameters.getEnvironment(),
                                                                       resolvedExecutableCache);
      String errorMessage = result.first;
      if (errorMessage != null) {
        return myLogger.fail(errorMessage);
      }
      String effectiveCompilerPath = result.second;

      settingsMap.put(kind, new CMakeConfigurationSettings(
        compilerInfo.compiler, new File(effectiveCompilerPath), commonFlags, commonDefines));
    }
    return compileGroups;
  }

  /**
   * Builds fragments in a fixed order: COMPILER_ARG1 cache value, then include and framework flags
   * as separate entries, then sysroot and target each as one command-line string, then CMake's
   * compileCommandFragments. The sysroot comes from the group. For the Xcode generator it falls
   * back to the CMAKE_OSX_SYSROOT cache value.
   */
  private static @NotNull ArrayList<String> getFlagFragments(@NotNull CidrCompilerSwitches.Format flagsFormat,
                                                             @NotNull CMakeConfiguration.Generator generatorConfiguration,
                                                             @NotNull String langID,
                                                             @NotNull JsonObject compileGroup,
                                                             @NotNull CMakeApiProfileGenerationResult.CompilerInfo compilerInfo,
                                                             @NotNull OCCompilerKind compilerKind,
                                                             @NotNull CacheV2 cmakeCache,
                                                             boolean isMacOS) {
    var sysrootFlagBuilder = createSwitchBuilder(compilerKind);
    JsonObject sysrootObj = compileGroup.getAsJsonObject("sysroot");
    if (sysrootObj != null) {
      String sysroot = sysrootObj.get("path").getAsString();
      sysrootFlagBuilder.withSysroot(sysroot);
    }
    else if (generatorConfiguration.generatorSpec.getGeneratorType() == CMakeGeneratorType.XCODE.INSTANCE) {
      CMakeVariable osxSysrootVariable = cmakeCache.getVariables().get("CMAKE_OSX_SYSROOT");
      if (osxSysrootVariable != null && osxSysrootVariable.getValue() != null) {
        sysrootFlagBuilder.withSysroot(osxSysrootVariable.getValue());
      }
    }

    var targetFlagBuilder = createSwitchBuilder(compilerKind);
    if (compilerInfo.target != null && !compilerInfo.target.isEmpty()) {
      targetFlagBuilder.withTarget(compilerInfo.target);
    }

    var incFlagBuilder = createSwitchBuilder(compilerKind);

    boolean isVS = CMakeGeneratorType.isVS(generatorConfiguration.generatorSpec.getGeneratorType());
    // Visual Studio generators skip the POSIX search-path style.
    if (!isVS) {
      incFlagBuilder.withPosixSearchPathFlags();
    }

    JsonElement includesElm = compileGroup.get("includes");
    if (includesElm != null) {
      // Seeded with the compiler's implicit framework directories so they are not added again. On
      // a macOS host, an include path ending in ".framework" becomes a framework search path on
      // its parent: "/Lib/Foo.framework" gives "/Lib". It is skipped when the path is not an
      // existing directory or its parent was already added.
      final Set<String> addedFrameworkDirs = new HashSet<>(compilerInfo.implicitFrameworkDirs);

      for (JsonElement incElm : includesElm.getAsJsonArray()) {
        final JsonObject include = incElm.getAsJsonObject();
        final boolean isSystem = CMakeApiProfileGenerationResult.getBool(include, "isSystem");
        final String pathString = include.get("path").getAsString();

        if (isMacOS && pathString.endsWith(".framework")) {
          final Path incFile = Path.of(pathString);
          if (!Files.isDirectory(incFile)) continue;

          String searchPath = incFile.getParent().toAbsolutePath().toString();
          if (!addedFrameworkDirs.add(searchPath)) continue;

          incFlagBuilder =
            isSystem ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath) : incFlagBuilder.withFrameworkSearchPath(searchPath);
          continue;
        }

        incFlagBuilder = isSystem ? incFlagBuilder.withSystemIncludePath(pathString) : incFlagBuilder.withIncludePath(pathString);
      }
    }

    // Framework entries always add their parent directory and are not checked against
    // addedFrameworkDirs.
    JsonElement frameworksElm = compileGroup.get("frameworks");
    if (frameworksElm != null) {
      for (JsonElement frameworkElm : frameworksElm.getAsJsonArray()) {
        final JsonObject framework = frameworkElm.getAsJsonObject();
        final boolean isSystem = CMakeApiProfileGenerationResult.getBool(framework, "isSystem");
        final String path = framework.get("path").getAsString();
        File frameworkFile = new File(path);
        String searchPath = frameworkFile.getParent();

        incFlagBuilder =
          isSystem ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath) : incFlagBuilder.withFrameworkSearchPath(searchPath);
      }
    }

    ArrayList<String> flagFragments = new ArrayList<>();

    // For langID "CXX" this reads the cache variable CMAKE_CXX_COMPILER_ARG1.
    final String argVariableName = "CMAKE_<LANG>_COMPILER_ARG1".replace("<LANG>", langID);
    final CMakeVariable argVariable = cmakeCache.getVariables().get(argVariableName);

    if (argVariable != null && argVariable.getValue() != null) {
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
   * Splits the string by the toolchain's flag format and copies it into a mutable list, because
   * fixPchSwitches receives that list and its return value is used as the result.
   */
  private static @NotNull List<String> readCompilerFlags(@NotNull String flagStr,
                                                         @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                         @NotNull CMakeCompiler compiler) {
    final List<String> flags = CidrSwitchBuilder.parseArgs(flagStr, flagsFormat);
    List<String> mutableFlags = new ArrayList<>(flags);
    return compiler.getCompilerKind().fixPchSwitches(mutableFlags);
  }

  /**
   * A language without a compiler is reported through myLogger.fail; callers use the result
   * immediately.
   */
  private @NotNull CMakeApiProfileGenerationResult.CompilerInfo getCompilerInfo(
    @NotNull Map<OCLanguageKind, CMakeApiProfileGenerationResult.CompilerInfo> compilers, @NotNull OCLanguageKind kind)
    throws CMakeApiException {
    CMakeApiProfileGenerationResult.CompilerInfo compilerInfo = compilers.get(kind);
    if (compilerInfo == null) {
      myLogger.fail(CMakeBundle.message("cmake.api.no.compiler.found.for", kind));
    }

    return compilerInfo;
  }

  private static @NotNull CompilerSpecificSwitchBuilder createSwitchBuilder(@NotNull OCCompilerKind compilerKind) {
    return compilerKind.getSwitchBuilder(new CidrSwitchBuilder());
  }

  /**
   * Passes on each fragment that is not in the language's common list, compared by exact string
   * equality. The map must already hold an entry for kind, which updateCommon ensures.
   */
  private static void processUnique(@NotNull Map<OCLanguageKind, List<String>> commonSettings,
                                    @NotNull OCLanguageKind kind,
                                    @NotNull List<String> fragments,
                                    @NotNull Consumer<String> c) {
    List<String> commonFrags = commonSettings.get(kind);

    for (String frag : fragments) {
      if (!commonFrags.contains(frag)) {
        c.accept(frag);
      }
    }
  }

  /**
   * For example, seeding with ["-O2", "-g"] and then retaining ["-O2", "-Wall"] leaves ["-O2"].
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
      commonFlags.retainAll(groupFragments);
    }
  }

  /**
   * Concatenates the parsed "link.commandFragments" in order; the result is empty when the target
   * has no link section or no fragments.
   */
  private static @NotNull List<String> readTargetLinkerFlags(@NotNull JsonObject target, CidrCompilerSwitches.Format flagsFormat) {
    final JsonElement linkElm = target.get("link");
    if (linkElm == null) {
      return Collections.emptyList();
    }

    final JsonElement fragmentsElm = linkElm.getAsJsonObject().get("commandFragments");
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

  /**
   * Only the first artifact is used. With no artifacts, the file is named after the target
   * directly under the top-level build directory. The generator's emulation hook can force null
   * for a given target and profile, which makes loadTargetInfo report a missing product file.
   */
  private @Nullable File readTargetProductFile(@NotNull JsonObject target,
                                               @NotNull File topLevelBuildDir,
                                               @NotNull CPPEnvironment environment,
                                               @NotNull String targetName) {
    if (myResult.myGenerator.shouldEmulateProductNotFoundForTargetAndProfile(
      Pair.create(targetName, myResult.parameters.getProfileName()))) {
      return null;
    }

    final JsonArray artifacts = target.getAsJsonArray("artifacts");

    if (artifacts == null || artifacts.isEmpty()) {
      return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, targetName);
    }

    final String path = artifacts.get(0).getAsJsonObject().get("path").getAsString();

    return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, path);
  }
}
