/*
 * Reads one profile's generation without the CMake file API. After the base class has run CMake
 * and noted CMakeCache.txt, loadInfo parses the first .cbp project file of the generation
 * directory, and readProject makes one target info per project target. It takes compilers and the
 * macOS SDK root from the cache, options and include directories from each target's Compiler
 * element, per-language flags from flags.make, and each source's language from build.make, falling
 * back to its extension. The project name and the target list are the only state left for the
 * getters, and both are empty until loadInfo has run.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The generation of one profile without the CMake file API: CMake writes a CodeBlocks project file (the "CodeBlocks -"
 * extra generator) into the generation directory, and its targets, their options and the files of each target are read
 * from it; the compilers come from the CMake cache.
 */
public final class CMakeFileProfileGenerationResult extends CMakeProfileGenerationResult {
  /**
   * Targets that are not project targets; they are skipped together with every name ending in
   * "/fast", so only project targets reach the model.
   */
  private static final Set<String> CMAKE_GLOBAL_TARGETS = Set.of(
    "all", "clean", "edit_cache", "rebuild_cache", "install", "install/local", "install/strip", "list_install_components",
    "test", "package", "package_source");
  /**
   * Group 1 is the language id in front of _DEFINES and group 2 is the text after the last " -c ",
   * because the first .* is greedy. In "c++ $(CXX_DEFINES) $(CXX_FLAGS) -o a.o -c /p/a.cpp" they
   * are "CXX" and "/p/a.cpp". find() lets the command sit anywhere in the line.
   */
  private static final Pattern COMPILE_COMMAND = Pattern.compile("\\$\\((\\w+)_DEFINES\\) .* -c (\\S.*)");

  /**
   * Used only to keep the project name when no project file was generated.
   */
  private final @Nullable CMakeModel myPreviousModel;
  /**
   * Null until a Project Option with a title is read; when several have one, the last wins.
   */
  private @Nullable String myProjectName;
  /**
   * Filled only at the end of readProject, in the order the targets appear in the project file.
   */
  private final List<CMakeProfileTargetInfo> myTargetInfos = new ArrayList<>();

  public CMakeFileProfileGenerationResult(@NotNull CMakeGenerator generator,
                                          @NotNull CMakeGenerator.Parameters parameters,
                                          @Nullable CMakeModel previousModel) {
    super(generator, parameters);
    myPreviousModel = previousModel;
  }

  @Override
  protected @Nullable String getCMakeGeneratorName() {
    // A generator the user passed stands; otherwise the CodeBlocks extra generator writes the project file read here.
    if (CMakeGenerator.hasUserSpecifiedGenerator(parameters.additionalOptions)) return null;
    return CMakeGenerator.getGeneratorSpec(parameters.environment.getToolSet(), true);
  }

  @Override
  protected void loadInfo(@NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo) {
    // listFiles gives null when the directory is missing or cannot be listed, and its order is
    // unspecified, so with several .cbp files it is not fixed which one is read.
    File[] projectFiles = generationDir.listFiles((dir, name) -> name.endsWith(".cbp"));
    if (projectFiles == null || projectFiles.length == 0) {
      // A failed CMake run was already reported in doGenerate, so the missing file is not reported
      // a second time.
      if (!hasGenerationError) {
        parameters.listener.message(CMakeMessage.fatalError(
          CLionCMakeBundle.message("cmake.no.project.file.generated", generationDir.getPath()), myGenerator.getCMakeListsFile()));
      }
      // Only the name is kept; the target list stays empty.
      if (myPreviousModel != null) myProjectName = myPreviousModel.getProjectName();
      return;
    }
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectFiles[0]);
      readProject(document.getDocumentElement(), generationDir, commonInfo);
    }
    catch (Exception e) {
      // Any parse or read failure becomes one fatal error. No target is kept, because targets are
      // added only after readProject finishes, but a project name read before the failure remains.
      parameters.listener.message(CMakeMessage.fromException(e, myGenerator.getCMakeListsFile()));
    }
  }

  private void readProject(@NotNull Element root, @NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo)
    throws CMakeException {
    Element project = firstChild(root, "Project");
    // Without a Project element nothing is read and the project name stays null.
    if (project == null) return;
    for (Element option : children(project, "Option")) {
      if (option.hasAttribute("title")) myProjectName = option.getAttribute("title");
    }

    // cacheIOFile is set by doGenerate only when CMakeCache.txt exists. Without it, no compilers
    // are recorded and every compiler path below is null.
    CMakeCacheFile cache = cacheIOFile == null ? null : new CMakeCacheFile(cacheIOFile, cacheIOFileEncoding);
    if (cache != null) {
      for (String languageId : List.of("C", "CXX", "OBJC", "OBJCXX", "CUDA")) {
        String compilerPath = cache.getVariableValue("CMAKE_" + languageId + "_COMPILER");
        if (compilerPath != null && !compilerPath.isEmpty()) environmentStateBuilder.withCompiler(compilerPath);
      }
      String osxRoot = cache.getVariableValue("CMAKE_OSX_SYSROOT");
      if (osxRoot != null && !osxRoot.isEmpty()) environmentStateBuilder.withOsxRoot(osxRoot);
    }
    String generatorName = cache == null ? null : cache.getVariableValue("CMAKE_GENERATOR");
    // The generator recorded in the cache wins; otherwise the toolchain's own generator spec is
    // used.
    CMakeConfiguration.Generator generator =
      new CMakeConfiguration.Generator(generatorName != null ? generatorName : CMakeGenerator.getGeneratorSpec(parameters.environment.getToolSet(), false), false);
    String buildType = parameters.buildType;

    // Keeps project-file order. A duplicate title replaces the earlier info in every map but keeps
    // its first position.
    Map<String, CMakeProfileTargetInfo> targets = new LinkedHashMap<>();
    Map<String, CMakeCompiler> compilers = new HashMap<>();
    Map<String, List<String>> flags = new HashMap<>();
    Map<String, List<String>> defines = new HashMap<>();
    Map<String, File> flagsFiles = new HashMap<>();
    // Shared by all targets and keyed by file, so when two targets compile one source in different
    // languages, the build.make read last decides.
    Map<File, String> sourceLanguages = new HashMap<>();
    Element build = firstChild(project, "Build");
    for (Element target : build == null ? Collections.<Element>emptyList() : children(build, "Target")) {
      String name = target.getAttribute("title");
      if (name.endsWith("/fast") || CMAKE_GLOBAL_TARGETS.contains(name)) continue;

      String output = null;
      String workingDir = null;
      String type = null;
      String compiler = null;
      for (Element option : children(target, "Option")) {
        if (option.hasAttribute("output")) output = option.getAttribute("output");
        if (option.hasAttribute("working_dir")) workingDir = option.getAttribute("working_dir");
        if (option.hasAttribute("type")) type = option.getAttribute("type");
        if (option.hasAttribute("compiler")) compiler = option.getAttribute("compiler");
      }
      // Without a working_dir option, the target builds in the generation directory, and its
      // flags.make and build.make are looked up there.
      File buildDir = workingDir != null ? CMakeGenerator.toLocalFile(parameters.environment, generationDir, workingDir) : generationDir;
      CMakeConfiguration.TargetType targetType = toTargetType(type);
      CMakeProfileTargetInfo info = new CMakeProfileTargetInfo(parameters.environment, myGenerator.getCMakeListsFile(), generationDir,
                                                               buildDir, name, targetType, generator, buildType, buildDir);
      // Utility targets get no product file and no warning.
      if (targetType != CMakeConfiguration.TargetType.UTILITY) {
        info.productFile = output != null ? CMakeGenerator.toLocalFile(parameters.environment, generationDir, output) : null;
        if (info.productFile == null) reportNoProductFile(info);
      }
      info.sources = new LinkedHashMap<>();
      // Sources are filled by the Unit loop below; linker flags are not read from this format.
      info.linkerFlags = Collections.emptyList();
      targets.put(name, info);
      compilers.put(name, CMakeCompiler.create(toCompilerId(compiler)));

      List<String> targetFlags = new ArrayList<>();
      List<String> targetDefines = new ArrayList<>();
      Element compilerElement = firstChild(target, "Compiler");
      for (Element add : compilerElement == null ? Collections.<Element>emptyList() : children(compilerElement, "Add")) {
        if (add.hasAttribute("option")) {
          String option = add.getAttribute("option");
          (option.startsWith("-D") ? targetDefines : targetFlags).add(option);
        }
        else if (add.hasAttribute("directory")) {
          targetFlags.add("-I" + add.getAttribute("directory"));
        }
      }
      flags.put(name, targetFlags);
      defines.put(name, targetDefines);
      // flags.make is only located now and read per language at the end. build.make is read now
      // because the Unit loop needs the languages it gives.
      flagsFiles.put(name, new File(buildDir, "CMakeFiles/" + name + ".dir/flags.make"));
      readBuildMake(new File(buildDir, "CMakeFiles/" + name + ".dir/build.make"), buildDir, sourceLanguages);
    }

    for (Element unit : children(project, "Unit")) {
      File file = CMakeGenerator.toLocalFile(parameters.environment, generationDir, unit.getAttribute("filename"));
      String fileName = file.getName();
      // CMake's own scripts are dependencies of the project, not sources of any target.
      if (fileName.equals("CMakeLists.txt") || fileName.endsWith(".cmake")) {
        commonInfo.addDependencyFile(file);
        continue;
      }
      // Every other unit counts as a project source, even when its language is unknown and no
      // target gets it.
      commonInfo.addSourceFile(file);
      String languageId = sourceLanguages.get(file);
      // A language id that build.make gave but toLanguageKind does not handle yields null, with no
      // fallback to the extension, and the unit is then skipped.
      OCLanguageKind kind = languageId != null ? toLanguageKind(languageId) : languageOfSource(fileName);
      if (kind == null) continue;
      for (Element option : children(unit, "Option")) {
        // A unit names its targets in Option elements; it is added to each named target, and names
        // of skipped or unknown targets are ignored.
        CMakeProfileTargetInfo info = targets.get(option.getAttribute("target"));
        if (info == null) continue;
        // The file gets no flags or defines of its own; all of them come from its language's
        // settings.
        info.sources.put(file, new CMakeFileSettings(kind, null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
      }
    }

    for (CMakeProfileTargetInfo info : targets.values()) {
      // A target without sources gets an empty per-language map.
      Set<OCLanguageKind> kinds = new LinkedHashSet<>();
      for (CMakeFileSettings settings : info.sources.values()) kinds.add(settings.getLanguageKind());
      Map<OCLanguageKind, CMakeConfigurationSettings> perLanguage = new HashMap<>();
      for (OCLanguageKind kind : kinds) {
        String compilerPath = cache == null ? null : cache.getVariableValue("CMAKE_" + toLanguageId(kind) + "_COMPILER");
        // The project-file flags, which all languages share, come first and are followed by
        // flags.make's flags for the language. Flags ["-Wall","-I/p/inc"] with "CXX_FLAGS = -g"
        // give ["-Wall","-I/p/inc","-g"].
        List<String> languageFlags = new ArrayList<>(flags.get(info.targetName));
        languageFlags.addAll(readFlagsMake(flagsFiles.get(info.targetName), toLanguageId(kind)));
        // The compiler comes from the target's CodeBlocks compiler option, the same one for each
        // language.
        perLanguage.put(kind, new CMakeConfigurationSettings(compilers.get(info.targetName),
                                                             compilerPath == null ? null : new File(compilerPath),
                                                             languageFlags, defines.get(info.targetName)));
      }
      info.perLanguageSettings = perLanguage;
    }
    myTargetInfos.addAll(targets.values());
  }

  /**
   * The &lt;LANG&gt;_FLAGS that the Makefile generator writes to a target's flags.make (the build type's flags and the
   * -std switch of the target's language standard, which the CodeBlocks project file leaves out); none without the file.
   */
  private static @NotNull List<String> readFlagsMake(@NotNull File flagsMake, @NotNull String languageId) {
    try {
      for (String line : Files.readAllLines(flagsMake.toPath())) {
        // The first matching line wins. 9 is the length of "_FLAGS = ", so "CXX_FLAGS = -g -O0"
        // yields ["-g","-O0"].
        if (line.startsWith(languageId + "_FLAGS = ")) return ParametersListUtil.parse(line.substring(languageId.length() + 9));
      }
    }
    catch (IOException ignored) {
    }
    return Collections.emptyList();
  }

  /**
   * The language each source of a target is compiled in, as the Makefile generator's build.make gives its compile command
   * ("/usr/bin/c++ $(CXX_DEFINES) ... -c /p/main.c"); none without the file.
   */
  private void readBuildMake(@NotNull File buildMake, @NotNull File buildDir, @NotNull Map<File, String> sourceLanguages) {
    try {
      for (String line : Files.readAllLines(buildMake.toPath())) {
        Matcher matcher = COMPILE_COMMAND.matcher(line);
        if (matcher.find()) {
          // The first token is parsed as a command line, so a quoted path with spaces stays whole;
          // it is resolved against the target's build directory, and a later line for the same
          // file replaces an earlier one.
          String source = ParametersListUtil.parse(matcher.group(2)).get(0);
          sourceLanguages.put(CMakeGenerator.toLocalFile(parameters.environment, buildDir, source), matcher.group(1));
        }
      }
    }
    catch (IOException ignored) {
    }
  }

  /** The CodeBlocks target types: 0 a GUI and 1 a console application, 2 a static and 3 a shared library, 4 commands only. */
  private static @NotNull CMakeConfiguration.TargetType toTargetType(@Nullable String type) {
    if ("0".equals(type) || "1".equals(type)) return CMakeConfiguration.TargetType.EXECUTABLE;
    if ("2".equals(type)) return CMakeConfiguration.TargetType.STATIC_LIBRARY;
    if ("3".equals(type)) return CMakeConfiguration.TargetType.SHARED_LIBRARY;
    // A missing type or any other value, e.g. "4", becomes UTILITY, which gets no product file.
    return CMakeConfiguration.TargetType.UTILITY;
  }

  /** The CMake compiler id of a CodeBlocks compiler name ("gcc", "clang", "msvc8", ...). */
  private static @NotNull @NlsSafe String toCompilerId(@Nullable String codeBlocksCompiler) {
    // With no compiler option, the id is empty.
    if (codeBlocksCompiler == null) return "";
    if (codeBlocksCompiler.equals("gcc")) return "GNU";
    if (codeBlocksCompiler.equals("clang")) return "Clang";
    if (codeBlocksCompiler.startsWith("msvc")) return "MSVC";
    // An unknown name passes through unchanged, e.g. "icc".
    return codeBlocksCompiler;
  }

  /**
   * The fallback when build.make gave no language. Case counts: ".C" is C++ while ".c" is C, and
   * ".M" is Objective-C++. Any other extension yields null, and the unit is skipped.
   */
  private static @Nullable OCLanguageKind languageOfSource(@NotNull String fileName) {
    String extension = FileUtilRt.getExtension(fileName);
    switch (extension) {
      case "c":
        return CLanguageKind.C;
      case "cpp":
      case "cc":
      case "cxx":
      case "c++":
      case "C":
        return CLanguageKind.CPP;
      case "m":
        return CLanguageKind.OBJ_C;
      case "mm":
      case "M":
        return CLanguageKind.OBJ_CPP;
      case "cu":
        return CUDALanguageKind.CUDA;
      default:
        return null;
    }
  }

  /**
   * The reverse of toLanguageKind; C++ and any kind not listed map to "CXX".
   */
  private static @NotNull String toLanguageId(@NotNull OCLanguageKind kind) {
    if (kind == CLanguageKind.C) return "C";
    if (kind == CLanguageKind.OBJ_C) return "OBJC";
    if (kind == CLanguageKind.OBJ_CPP) return "OBJCXX";
    if (kind == CUDALanguageKind.CUDA) return "CUDA";
    return "CXX";
  }

  private static @Nullable Element firstChild(@NotNull Element parent, @NotNull String tag) {
    List<Element> children = children(parent, tag);
    return children.isEmpty() ? null : children.get(0);
  }

  /**
   * Only direct children are matched, unlike getElementsByTagName, which also returns deeper
   * descendants; the result is in document order.
   */
  private static @NotNull List<Element> children(@NotNull Element parent, @NotNull String tag) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && ((Element)node).getTagName().equals(tag)) result.add((Element)node);
    }
    return result;
  }

  @Override
  public @Nullable String getProjectName() {
    // Null when the project file had no titled option, or when it was missing and there was no
    // previous model.
    return myProjectName;
  }

  @Override
  public @NotNull Collection<? extends CMakeProfileTargetInfo> getTargetInfos() {
    // The live list, empty before loadInfo and after a failed read.
    return myTargetInfos;
  }
}
