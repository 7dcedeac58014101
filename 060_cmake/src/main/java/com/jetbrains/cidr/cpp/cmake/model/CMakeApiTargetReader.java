/*
 * Turns one target object from the CMake file API's JSON into a CMakeProfileTargetInfo, using
 * inputs shared across a profile that come in through the Context record. loadTargetInfo drives
 * the work. It finds the CMake file that declared the target by walking the backtrace graph.
 * readCompileGroups then builds per-language common settings and per-group leftover flags and
 * defines. Each non-generated source is mapped to the settings of its compile group, and CUDA
 * entries, the product file and linker flags are attached. Problems are reported through the
 * context's fail logger, and the shared commonInfo and resolved-executable cache are written as a
 * side effect.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.model.CMakeApiProfileGenerationResult.CompilerInfo;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorUtils.CudaTargetInfo;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads targets one at a time through loadTargetInfo, and all of them use the same Context.
 * Per-target state lives only in locals of that call, so the reader holds no per-target state
 * between calls.
 */
class CMakeApiTargetReader {
  /**
   * Profile-wide inputs. The result and logger below are copied out of it once so the many helper
   * methods can reach them directly.
   */
  @NotNull
  private final Context myContext;

  @NotNull
  private final CMakeApiProfileGenerationResult myResult;
  @NotNull
  private final CMakeApiFailLogger myLogger;

  /**
   * Takes the result and logger from the context so they always refer to the same objects as
   * myContext does.
   */
  CMakeApiTargetReader(Context context) {
    myContext = context;
    myResult = context.result;
    myLogger = context.logger;
  }

  // Retrieves a list of CUDA info for the given target's source files
  private static @NotNull List<CMakeGeneratorUtils.@NotNull CudaTargetInfo> getCudaInfoForCurrentTarget(@NotNull JsonObject target,
                                                                                                        @NotNull CPPEnvironment environment,
                                                                                                        @NotNull File topLevelSourceDir,
                                                                                                        @NotNull Map<File, CudaTargetInfo> cudaInfo) {
    // Each source is matched to CUDA info by its parent directory, because cudaInfo is keyed by
    // directory and not by file. Two sources in the same directory therefore add the same entry
    // twice.
    List<CMakeGeneratorUtils.CudaTargetInfo> targetInfo = new ArrayList<>();
    JsonArray sourcesArray = target.getAsJsonArray("sources");
    // A target with no sources, or an empty sources array, yields an empty list and adds no CUDA
    // entries.
    if (sourcesArray == null || sourcesArray.isEmpty()) return targetInfo;
    for (JsonElement sourceElem : sourcesArray) {
      JsonObject currentTargetObj = sourceElem.getAsJsonObject();
      if (currentTargetObj == null) continue;
      JsonElement pathElm = currentTargetObj.get("path");
      if (pathElm == null) continue;
      String sourcePath = pathElm.getAsString();
      File sourceFileDir = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, sourcePath).getParentFile();
      CudaTargetInfo info = cudaInfo.get(sourceFileDir);
      if (info != null) {
        targetInfo.add(info);
      }
    }
    return targetInfo;
  }

  /**
   * Starts at the backtrace node named by the target's "backtrace" index and climbs parent links
   * while the node's file is an input flagged isCMake. It returns the first file that is not
   * flagged. For example, node 5 in a flagged file with parent 2 in "src/CMakeLists.txt", which is
   * unflagged, gives "src/CMakeLists.txt". It returns "" when no usable backtrace exists.
   */
  private @NotNull String findTargetCMakePath(@NotNull JsonObject target, @NotNull CPPEnvironment environment) throws CMakeApiException {
    JsonElement traceElm = target.get("backtrace");
    // A target without a "backtrace" field starts from node 0.
    int traceNum = traceElm == null ? 0 : traceElm.getAsInt();
    JsonObject traceGraph = CMakeApiJsonUtils.getJsonObject(target, "backtraceGraph", myLogger);
    JsonArray traceNodes = CMakeApiJsonUtils.getJsonArray(traceGraph, "nodes", myLogger);
    // With no nodes there is nothing to walk. The empty result makes the caller fall back to the
    // top-level CMakeLists.txt.
    if (traceNodes.isEmpty()) {
      myLogger.fail(CLionCMakeBundle.message("cmake.api.no.backtrace"));
      return "";
    }
    JsonObject traceNode = traceNodes.get(traceNum).getAsJsonObject();
    String path = "";
    int depth = 0;
    while (true) {
      // Stops and keeps whatever path the previous step found, which is "" if this is the first
      // node.
      if (traceNode == null || traceNode.get("file") == null) {
        myLogger.fail(CLionCMakeBundle.message("cmake.api.cant.find.the.trace.node"));
        break;
      }
      int fileIdx = traceNode.get("file").getAsInt();
      path = CMakeApiJsonUtils.getJsonArray(traceGraph, "files", myLogger).get(fileIdx).getAsString();
      // Removes a trailing ":<digits>:EVAL" so the path can match a key in the inputs map, for
      // example "CMakeLists.txt:12:EVAL" becomes "CMakeLists.txt".
      path = EVAL_FILE_EXTENSION.replace(path, "");
      FileV1 fileV1 = myContext.cmakeFiles.getInputs().get(path);
      // A file that is not among the inputs, or is not flagged isCMake, ends the walk and becomes
      // the answer.
      if (fileV1 == null || !fileV1.isCMake()) {
        break;
      }
      JsonElement parentNum = traceNode.get("parent");
      if (parentNum == null) {
        break;
      }
      traceNode = traceNodes.get(parentNum.getAsInt()).getAsJsonObject();
      // depth counts the parent steps already taken. Once 100 steps are done, the next step
      // reports the limit and clears the path, which bounds the walk even when the parent links
      // loop.
      if (depth >= MAX_DEPTH) {
        myLogger.fail(CLionCMakeBundle.message("cmake.api.backtrace.limit.reached", MAX_DEPTH));
        path = "";
        break;
      }
      depth++;
    }
    return path;
  }

  /**
   * The CMake file is resolved first and registered as a dependency, along with the build dir.
   * Compile groups are read next, filling commonLangSettings. CUDA entries are added, and each
   * source's compile group is looked up to fill sourceMap. Finally the target info is assembled
   * with its product file, adjusted language settings and linker flags.
   */
  CMakeProfileTargetInfo loadTargetInfo(@NotNull JsonObject target) throws CMakeApiException {
    final String buildType = myContext.buildType;
    final CMakeConfiguration.Generator generator = myContext.generator;
    final File topLevelSourceDir = myContext.topLevelSourceDir;
    final File topLevelBuildDir = myContext.topLevelBuildDir;
    final CacheV2 cmakeCache = myContext.cmakeCache;
    final Map<OCLanguageKind, CompilerInfo> compilers = myContext.compilers;
    final CMakeGeneratorCommonInfo commonInfo = myContext.commonInfo;
    final Map<File, CMakeGeneratorUtils.CudaTargetInfo> cudaInfo = myContext.cudaInfo;
    final Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache = myContext.resolvedExecutableCache;
    final CPPEnvironment environment = myContext.environment;

    final CidrCompilerSwitches.Format flagsFormat = CPPCompilerSwitchesUtil.getFlagsFormat(environment);

    final String targetName = CMakeApiProfileGenerationResult.getName(target);
    final String targetType = target.get("type").getAsString();
    String filePath = findTargetCMakePath(target, environment);
    // A blank path comes from an empty backtrace, a missing node or the depth limit. In each case
    // the target is attributed to the top-level CMakeLists.txt.
    if (filePath.isBlank()) {
      filePath = "CMakeLists.txt";
    }
    final File cmakeFile = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, filePath);
    // A missing file only logs a warning. It is still added as a dependency below.
    if (!cmakeFile.exists()) CPPLog.LOG.warn("No CMakeLists.txt file at: " + cmakeFile.getPath());
    commonInfo.addDependencyFile(cmakeFile);
    // "paths.build" is relative to the top-level build dir, for example "lib/core" becomes
    // <build>/lib/core.
    String relativeBuildDir = CMakeApiJsonUtils.getJsonObject(target, "paths", myLogger).get("build").getAsString();
    File buildDir = CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, relativeBuildDir);
    if (!buildDir.exists()) myLogger.fail(CLionCMakeBundle.message("cmake.api.no.build.dir.at", buildDir.getPath()));
    // Filled per language by readCompileGroups and by the CUDA entries, then normalised by
    // adjustLanguageSettingsMap before it is stored on the target.
    Map<OCLanguageKind, CMakeConfigurationSettings> commonLangSettings = new HashMap<>();

    // read compile info - per-language common settings and per-file specific flags/defines
    List<CompileGroup> compileGroups = readCompileGroups(target, compilers, flagsFormat, commonLangSettings, buildDir, generator, cmakeCache,
                                                         resolvedExecutableCache);
    List<FileSet> fileSets = readFileSets(target);
    // collect all sources for the target
    Map<File, CMakeFileSettings> sourceMap = FileCollectionFactory.createCanonicalFileMap();
    // CUDA entries are added before the source loop. A later put in that loop for the same
    // canonical file replaces what they placed in sourceMap.
    final List<CudaTargetInfo> cudaTargetInfo = getCudaInfoForCurrentTarget(target, environment, topLevelSourceDir, cudaInfo);
    for (CudaTargetInfo targetInfo : cudaTargetInfo) {
      myResult.addCudaCmakeTargets(targetInfo, commonLangSettings, sourceMap);
    }
    // Passed to getEffectiveLanguageKind for every source and later to adjustLanguageSettingsMap.
    // That is why the adjustment must wait until the loop has finished.
    Map<OCLanguageKind, OCLanguageKind> predef2GenKinds = new HashMap<>();
    final List<JsonElement> sources = CMakeApiJsonUtils.getJsonArray(target, "sources", myLogger).asList();
    // Built once per target and then reused for every source that has no explicit
    // compileGroupIndex.
    final List<Integer> sourceGroupToCompileGroupIndex = buildSourceGroupToCompileGroupIndex(target, sources);
    for (JsonElement srcElm : sources) {
      final JsonObject src = srcElm.getAsJsonObject();
      // Generated sources are neither registered with commonInfo nor given settings.
      if (CMakeApiProfileGenerationResult.getBool(src, "isGenerated")) continue;
      final String path = src.get("path").getAsString();
      final File srcFile = CMakeGeneratorUtils.toLocalFile(environment, topLevelSourceDir, path);
      // Registration happens before the compile-group check, so sources without a usable group,
      // such as headers, are still recorded.
      commonInfo.addSourceFile(srcFile);

      int cgIdx = getCompileGroupIndex(src.get("compileGroupIndex"), src, sources, sourceGroupToCompileGroupIndex);
      // A negative index, an index past the list, or a null group (a language that was not
      // recognised) leaves the source out of sourceMap.
      if (cgIdx >= 0 && compileGroups.size() > cgIdx) {
        final CompileGroup group = compileGroups.get(cgIdx);
        if (group == null) continue;
        boolean isModule = false;
        JsonElement fileSetIndex;
        // fileSetIndex points into the list from readFileSets, which keeps JSON order. Only a
        // CXX_MODULES set marks the file as a module.
        if ((fileSetIndex = src.get("fileSetIndex")) != null) {
          int index = fileSetIndex.getAsInt();
          if (fileSets.get(index).getType() == FileSet.FileSetType.CXX_MODULES) {
            isModule = true;
          }
        }
        final OCLanguageKind effectiveLangKind =
          CMakeProfileGenerationResult.getEffectiveLanguageKind(srcFile.getName(), group.languageKind, predef2GenKinds);
        // flags and defines hold only what this group does not share with every other group of its
        // language. The shared part sits in perLanguageSettings for that language.
        final CMakeFileSettings settings = new CMakeFileSettings(effectiveLangKind, null, group.leadFlags, group.flags, group.defines, isModule);
        sourceMap.put(srcFile, settings);
      }
    }

    final CMakeProfileTargetInfo info =
      new CMakeProfileTargetInfo(environment, cmakeFile, myResult.parameters.getGenerationDir(), buildDir, targetName,
                                 CMakeConfiguration.TargetType.fromString(targetType), generator, buildType, buildDir);
    // May be null when the generator emulates a missing product. That case is then reported below
    // unless the target is a utility.
    info.productFile = readTargetProductFile(target, topLevelBuildDir, environment, info.targetName);
    if (info.productFile == null && info.targetType != CMakeConfiguration.TargetType.UTILITY) {
      myResult.reportNoProductFile(info);
    }
    // Runs after the source loop, because predef2GenKinds is only complete once every source's
    // effective kind has been computed.
    CMakeProfileGenerationResult.adjustLanguageSettingsMap(commonLangSettings, predef2GenKinds);
    info.perLanguageSettings = commonLangSettings;
    info.linkerFlags = readTargetLinkerFlags(target, flagsFormat);
    info.sources = sourceMap;
    return info;
  }


  /**
   * An explicit compileGroupIndex always wins. Without one, and only when the registry flag is on
   * and the path has a known file type, the index comes from the source's source group. For
   * example, "a.h" in source group 2, whose member "a.cpp" has compileGroupIndex 0, gets 0.
   * Otherwise the result is -1, which the caller treats as no group.
   */
  private static int getCompileGroupIndex(@Nullable JsonElement cgElm,
                                          @NotNull JsonObject src,
                                          @NotNull List<JsonElement> sources,
                                          @NotNull List<Integer> sourceGroupToCompileGroupIndex) {
    if (cgElm != null) return cgElm.getAsInt();
    if (!Registry.is("cmake.find.matching.compile.group.if.not.set")) return -1;
    String pathAttribute = src.get("path").getAsString();
    if (!OCFileTypeHelpers.isKnownFileType(pathAttribute)) return -1;
    int sourceGroupIndex = src.get("sourceGroupIndex").getAsInt();
    if (sourceGroupIndex >= sources.size()) return -1;
    return sourceGroupToCompileGroupIndex.get(sourceGroupIndex);
  }

  /**
   * Gives each source group the compileGroupIndex of a member source that has one. If members
   * disagree, the last one met while iterating the index set wins. Groups with no compiled member
   * keep -1. A target without "sourceGroups" gets an empty list.
   */
  private static List<Integer> buildSourceGroupToCompileGroupIndex(@NotNull JsonObject target,
                                                                   @NotNull List<JsonElement> sources) {
    final JsonElement srcGrsElm = target.get("sourceGroups");
    if (srcGrsElm == null) {
      return Collections.emptyList();
    }
    JsonArray sourceGroupsArray = srcGrsElm.getAsJsonArray();
    // Pre-filled with -1 so set() can write any position and groups with no match read as no
    // group.
    final List<Integer> result = new ArrayList<>(Collections.nCopies(sourceGroupsArray.size(), -1));
    for (int i = 0; i < sourceGroupsArray.size(); i++) {
      final JsonObject sourceGroup = sourceGroupsArray.get(i).getAsJsonObject();
      final Set<Integer> indexes =
        ContainerUtil.map2Set(sourceGroup.get("sourceIndexes").getAsJsonArray().asList(), JsonElement::getAsInt);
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
   * Matches the ":<line>:EVAL" suffix that backtrace file names can carry.
   */
  private static final Regex EVAL_FILE_EXTENSION = new Regex(":[0-9]+:EVAL$");
  /**
   * Upper bound on parent steps in findTargetCMakePath.
   */
  private static final int MAX_DEPTH = 100;

  /**
   * Keeps JSON order so a source's fileSetIndex can index the list directly. A type not known to
   * FileSetType is logged at debug level and becomes UNKNOWN, so the target is still read.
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
      }
      catch (IllegalArgumentException ex) {
        CPPLog.LOG.debug("Unknown file set type: " + type);
        fileSetType = FileSet.FileSetType.UNKNOWN;
      }
      fileSets.add(new FileSet(fileSetType));
    }
    return fileSets;
  }

  /**
   * Works in three passes. First it builds one CompileGroup per JSON entry, keeping indexes
   * aligned. Second it intersects flag and define fragments across all groups of each language.
   * Third it moves each group's leftover fragments into its flags and defines, and writes the
   * common part, with the resolved compiler, into settingsMap. For example, C++ groups with
   * [A,B,C] and [B,C,D] share [B,C] and keep A and D respectively.
   */
  private @NotNull List<CompileGroup> readCompileGroups(@NotNull JsonObject target,
                                                        @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
                                                        @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                        @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settingsMap,
                                                        @NotNull File buildWorkingDir,
                                                        @NotNull CMakeConfiguration.Generator generator,
                                                        @NotNull CacheV2 cmakeCache,
                                                        @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache)
    throws CMakeApiException {

    List<CompileGroup> compileGroups = new ArrayList<>();
    JsonElement cgsElm = target.get("compileGroups");
    if (cgsElm == null) return compileGroups;
    for (JsonElement cgElm : cgsElm.getAsJsonArray()) {
      final JsonObject compileGroup = cgElm.getAsJsonObject();
      final String langID = compileGroup.get("language").getAsString();
      final OCLanguageKind kind = CMakeProfileGenerationResult.toLanguageKind(langID);
      if (kind == null) {
        // A null placeholder keeps list positions equal to the compileGroupIndex values used by
        // sources.
        compileGroups.add(null);
        continue;
      }
      // A language with no configured compiler is reported through the logger.
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      OCCompilerKind compilerKind = compilerInfo.compiler.getCompilerKind();

      List<String> flagFragments = getFlagFragments(flagsFormat, generator, langID, compileGroup, compilerInfo, compilerKind, cmakeCache,
                                                    myContext.environment.getHostMachine().getOS() == OS.macOS);

      final List<String> defineFragments = new ArrayList<>();
      final JsonElement definesElm = compileGroup.get("defines");
      if (definesElm != null) {
        for (JsonElement defElm : definesElm.getAsJsonArray()) {
          final String define = defElm.getAsJsonObject().get("define").getAsString();
          defineFragments.add(define);
        }
      }
      // leadFlags is always empty here. flags and defines stay empty until the post-processing
      // pass fills them.
      compileGroups.add(new CompileGroup(kind, compilerKind, Collections.emptyList(), flagFragments, defineFragments));
    }

    // collect flags and defines shared by all compile groups of each language
    final Map<OCLanguageKind, List<String>> langToCommonFlags = new HashMap<>();
    final Map<OCLanguageKind, List<String>> langToCommonDefines = new HashMap<>();
    for (CompileGroup group : compileGroups) {
      // Skipping null placeholders keeps unrecognised languages out of both common maps.
      if (group == null) continue;
      final OCLanguageKind kind = group.languageKind;
      updateCommon(langToCommonFlags, kind, group.flagFragments);
      updateCommon(langToCommonDefines, kind, group.defineFragments);
    }

    // post-process unique parameters
    for (CompileGroup group : compileGroups) {
      if (group == null) continue;
      final OCLanguageKind kind = group.languageKind;
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      // Unique flag fragments are split into arguments and PCH-fixed. Unique defines go through a
      // compiler-specific builder, so buildRaw yields them in that compiler kind's macro switch
      // form.
      processUnique(langToCommonFlags, kind, group.flagFragments, fragment -> group.flags.addAll(readCompilerFlags(fragment, flagsFormat, compilerInfo.compiler)));
      CompilerSpecificSwitchBuilder defFlagBuilder = createSwitchBuilder(group.compilerKind);
      processUnique(langToCommonDefines, kind, group.defineFragments, fragment -> defFlagBuilder.withMacro(fragment));
      List<String> groupDefines = defFlagBuilder.buildRaw();
      group.defines.addAll(groupDefines);
    }

    // resolve common settings
    for (Map.Entry<OCLanguageKind, List<String>> entry : langToCommonFlags.entrySet()) {
      OCLanguageKind kind = entry.getKey();
      CompilerInfo compilerInfo = getCompilerInfo(compilers, kind);
      List<String> commonFlagFrags = entry.getValue();
      List<@NlsSafe String> commonFlags = new ArrayList<>();
      for (String frag : commonFlagFrags) {
        commonFlags.addAll(readCompilerFlags(frag, flagsFormat, compilerInfo.compiler));
      }

      // For CUDA, when no option is found by getCCBinOption and the result knows a host compiler,
      // the host-compiler flag is appended to the common flags.
      boolean hasCCBinFlag = NVCCCompiler.getCCBinOption(commonFlags) != null;
      if (kind.isCuda() && !hasCCBinFlag && !StringUtil.isEmptyOrSpaces(myResult.getCudaHostCompiler())) {
        commonFlags.add(NVCCCompiler.getHostCompilerFlag(myResult.getCudaHostCompiler()));
      }

      CompilerSpecificSwitchBuilder defineBuilder = createSwitchBuilder(getCompilerInfo(compilers, kind).compiler.getCompilerKind());
      // Never null here, because updateCommon is called on both maps for the same kinds, so every
      // key of langToCommonFlags is also in langToCommonDefines.
      List<String> commonDefineFrags = langToCommonDefines.get(kind);
      for (String define : commonDefineFrags) {
        defineBuilder.withMacro(define);
      }
      List<String> commonDefines = defineBuilder.buildRaw();

      // The compiler path is resolved against the build dir. The cache shared across targets
      // avoids repeating the lookup. An error message stops the whole read through the logger.
      Pair<String, String> result = CMakeProfileGenerationResult.resolveToExecutableOrGetFromCache(compilerInfo.path, buildWorkingDir, myResult.parameters.getEnvironment(), resolvedExecutableCache);
      String errorMessage = result.first;
      if (errorMessage != null) {
        return myLogger.fail(errorMessage);
      }
      String effectiveCompilerPath = result.second;
      settingsMap.put(kind, new CMakeConfigurationSettings(compilerInfo.compiler, new File(effectiveCompilerPath), commonFlags, commonDefines));
    }

    return compileGroups;
  }

  /**
   * Returns fragments in a fixed order: the CMAKE_<LANG>_COMPILER_ARG1 cache value, then each
   * include or framework switch, then the sysroot string, then the target string, then the JSON
   * compileCommandFragments. These fragments are compared whole when common ones are found.
   */
  private static @NotNull ArrayList<String> getFlagFragments(@NotNull CidrCompilerSwitches.Format flagsFormat,
                                                             @NotNull CMakeConfiguration.Generator generatorConfiguration,
                                                             @NotNull String langID,
                                                             @NotNull JsonObject compileGroup,
                                                             @NotNull CompilerInfo compilerInfo,
                                                             @NotNull OCCompilerKind compilerKind,
                                                             @NotNull CacheV2 cmakeCache,
                                                             boolean isMacOS) {
    CompilerSpecificSwitchBuilder sysrootFlagBuilder = createSwitchBuilder(compilerKind);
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
    CompilerSpecificSwitchBuilder targetFlagBuilder = createSwitchBuilder(compilerKind);
    // The target switch is added only for a non-null, non-empty compiler target.
    if (!(compilerInfo.target == null || compilerInfo.target.isEmpty())) {
      targetFlagBuilder.withTarget(compilerInfo.target);
    }
    CompilerSpecificSwitchBuilder incFlagBuilder = createSwitchBuilder(compilerKind);
    // Non-Visual Studio generators get POSIX-style search path flags

    if (!CMakeGeneratorType.isVS(generatorConfiguration.generatorSpec.getGeneratorType())) {
      incFlagBuilder.withPosixSearchPathFlags();
    }

    JsonElement includesElm = compileGroup.get("includes");
    if (includesElm != null) {
      // Seeded with the implicit framework dirs, so those dirs are never added again. The set also
      // merges bundles from one folder, for example /x/F/A.framework and /x/F/B.framework give a
      // single search path /x/F.
      Set<String> addedFrameworkDirs = new HashSet<>(compilerInfo.implicitFrameworkDirs);
      for (JsonElement incElm : includesElm.getAsJsonArray()) {
        final JsonObject include = incElm.getAsJsonObject();
        final boolean isSystem = CMakeApiProfileGenerationResult.getBool(include, "isSystem");
        final String pathString = include.get("path").getAsString();
        // On macOS an include path may point to a framework bundle rather than a directory;
        // its parent directory is then added as a framework search path.
        if (isMacOS && pathString.endsWith(".framework")) {
          var incFile = Path.of(pathString);
          // A ".framework" entry that is not an existing directory is dropped completely, not kept
          // as an include path.
          if (!Files.isDirectory(incFile)) {
            continue;
          }

          // Essentially expect something like
          // /path/to/libraries/llvm-17/lib/Frameworks/LLVM.framework
          var searchPath = incFile.getParent().toAbsolutePath().toString();
          if (addedFrameworkDirs.add(searchPath)) {
            // The builder is reassigned from the with* return value, so whatever builder that call
            // returns is used from then on.
            incFlagBuilder = isSystem
                 ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath)
                 : incFlagBuilder.withFrameworkSearchPath(searchPath);
          }
        }
        else {
          incFlagBuilder = isSystem
                  ? incFlagBuilder.withSystemIncludePath(pathString)
                  : incFlagBuilder.withIncludePath(pathString);
        }
      }
    }
    // Each framework adds its parent folder as a search path. Unlike the include case above,
    // repeats are not filtered.
    JsonElement frameworksElm = compileGroup.get("frameworks");
    if (frameworksElm != null) {
      for (JsonElement frameworkElm : frameworksElm.getAsJsonArray()) {
        final JsonObject framework = frameworkElm.getAsJsonObject();
        final boolean isSystem = CMakeApiProfileGenerationResult.getBool(framework, "isSystem");
        final String path = framework.get("path").getAsString();
        final File frameworkFile = new File(path);
        final String searchPath = frameworkFile.getParent();
        incFlagBuilder = isSystem
                         ? incFlagBuilder.withSystemFrameworkSearchPath(searchPath)
                         : incFlagBuilder.withFrameworkSearchPath(searchPath);
      }
    }

    ArrayList<String> flagFragments = new ArrayList<>();
    // For example, langID "CXX" looks up "CMAKE_CXX_COMPILER_ARG1".
    String argVariableName = "CMAKE_<LANG>_COMPILER_ARG1".replace("<LANG>", langID);
    CMakeVariable argVariable = cmakeCache.getVariables().get(argVariableName);
    if (argVariable != null && argVariable.getValue() != null) {
      flagFragments.add(argVariable.getValue());
    }
    // Include switches become separate list elements, so each can be common or unique on its own.
    // Sysroot and target each form one fragment.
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
   * Splits one fragment into arguments using the given format. The result is copied into an
   * ArrayList before fixPchSwitches receives it.
   */
  private static @NotNull List<String> readCompilerFlags(@NotNull String flagStr,
                                                         @NotNull CidrCompilerSwitches.Format flagsFormat,
                                                         @NotNull CMakeCompiler compiler) {
    List<String> flags = CidrSwitchBuilder.parseArgs(flagStr, flagsFormat);
    List<String> mutableFlags = new ArrayList<>(flags);
    List<String> result = compiler.getCompilerKind().fixPchSwitches(mutableFlags);
    return result;
  }

  /**
   * A missing language kind is reported through the logger with the kind in the message.
   */
  private @NotNull CompilerInfo getCompilerInfo(@NotNull Map<OCLanguageKind, CompilerInfo> compilers,
                                                @NotNull OCLanguageKind kind) throws CMakeApiException {
    CompilerInfo compilerInfo = compilers.get(kind);
    if (compilerInfo == null) {
      myLogger.fail(CLionCMakeBundle.message("cmake.api.no.compiler.found.for", kind));
    }
    return compilerInfo;
  }

  /**
   * Each call wraps a fresh CidrSwitchBuilder, so builders are never shared between groups or
   * languages.
   */
  private static @NotNull CompilerSpecificSwitchBuilder createSwitchBuilder(@NotNull OCCompilerKind compilerKind) {
    return compilerKind.getSwitchBuilder(new CidrSwitchBuilder());
  }

  /**
   * Hands each fragment not found among the language's common fragments to the consumer, keeping
   * order. Callers must first run updateCommon for this kind, or commonFrags would be null.
   */
  private static void processUnique(@NotNull Map<OCLanguageKind, List<String>> commonSettings,
                                    @NotNull OCLanguageKind kind,
                                    @NotNull List<String> fragments,
                                    @NotNull Consumer<String> consumer) {
    List<String> commonFrags = commonSettings.get(kind);
    for (String frag : fragments) {
      if (!commonFrags.contains(frag)) {
        consumer.accept(frag);
      }
    }
  }

  /**
   * The first group of a language seeds a copy of its fragments, so the later retainAll never
   * changes the group's own list. Each further group narrows the list to fragments it also has,
   * keeping the first group's order.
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
   * Parses every link.commandFragments entry and concatenates the arguments in order. A target
   * with no "link" object, or no fragments, gets an empty list.
   */
  private static @NotNull List<String> readTargetLinkerFlags(@NotNull JsonObject target, CidrCompilerSwitches.Format flagsFormat) {
    JsonElement linkElm = target.get("link");
    if (linkElm == null) return Collections.emptyList();
    JsonElement fragmentsElm = linkElm.getAsJsonObject().get("commandFragments");
    if (fragmentsElm == null) return Collections.emptyList();
    List<String> allFlags = new ArrayList<>();
    for (JsonElement fragment : (JsonArray)fragmentsElm) {
      String flagsText = fragment.getAsJsonObject().get("fragment").getAsString();
      List<String> flags = CidrSwitchBuilder.parseArgs(flagsText, flagsFormat);
      allFlags.addAll(flags);
    }
    return allFlags;
  }

  /**
   * When the generator asks to emulate a missing product for this target and profile, returns
   * null. Otherwise it uses the first artifact's path, or failing that the target name, each
   * resolved under the top-level build dir.
   */
  private @Nullable File readTargetProductFile(@NotNull JsonObject target,
                                               @NotNull File topLevelBuildDir,
                                               @NotNull CPPEnvironment environment,
                                               @NotNull String targetName) {
    final boolean emulateNotFound = myResult.myGenerator.shouldEmulateProductNotFoundForTargetAndProfile(
      Pair.create(targetName, myResult.parameters.getProfileName())
    );
    if (emulateNotFound) return null;
    // Use the first artifact if present, otherwise fall back to the target name in the build directory
    final JsonArray artifacts = target.getAsJsonArray("artifacts");
    if (artifacts != null && !artifacts.isEmpty()) {
      final String path = artifacts.get(0).getAsJsonObject().get("path").getAsString();
      return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, path);
    }
    return CMakeGeneratorUtils.toLocalFile(environment, topLevelBuildDir, targetName);
  }

  /**
   * Inputs shared by every target of one profile. commonInfo and resolvedExecutableCache are
   * written during reads, and cudaInfo is keyed by source directory.
   */
  record Context (
    @NotNull CMakeApiProfileGenerationResult result,
    @NotNull CMakeApiFailLogger logger,
    @NotNull CPPEnvironment environment,
    @NotNull String buildType,
    @NotNull CMakeConfiguration.Generator generator,
    @NotNull File topLevelSourceDir,
    @NotNull File topLevelBuildDir,
    @NotNull CacheV2 cmakeCache,
    @NotNull FilesV1 cmakeFiles,
    @NotNull Map<OCLanguageKind, CompilerInfo> compilers,
    @NotNull CMakeGeneratorCommonInfo commonInfo,
    @NotNull Map<File, CudaTargetInfo> cudaInfo,
    @NotNull Map<String, CPPEnvironment.ExecutablePathResult> resolvedExecutableCache
  ){
  }

  /**
   * One JSON compile group. flagFragments and defineFragments hold the raw strings. flags and
   * defines receive only the parts not common to the language, filled in the post-processing pass
   * of readCompileGroups.
   */
  private static final class CompileGroup {
    final @NotNull OCLanguageKind languageKind;
    final @NotNull OCCompilerKind compilerKind;
    final @NotNull List<String> leadFlags;
    final @NotNull List<String> flagFragments;
    final @NotNull List<String> flags = new ArrayList<>();
    final @NotNull List<String> defineFragments;
    final @NotNull List<String> defines = new ArrayList<>();

    CompileGroup(@NotNull OCLanguageKind kind,
                 @NotNull OCCompilerKind compilerKind,
                 @NotNull List<String> leadFlags,
                 @NotNull List<String> flagFragments,
                 @NotNull List<String> defineFragments) {
      this.languageKind = kind;
      this.compilerKind = compilerKind;
      this.leadFlags = leadFlags;
      this.flagFragments = flagFragments;
      this.defineFragments = defineFragments;
    }
  }
}
