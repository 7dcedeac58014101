/*
 * Builds the compile command that clangd receives for a file and holds the project-level switches
 * that turn clangd features on or off. getCompilationCommand turns a ResolveInfo into a
 * CLionCompilationInfo. createCompilationCommand then runs the configured switches through a fixed
 * chain of filters and additions: MSVC translation, search-path removal, language standard, target
 * triple, CUDA and user flags. The result gets the IDE-specific leading options and WSL path
 * rewriting, and is wrapped with the preprocessor defines and a trust level. Feature flags are
 * read from project user data first and from ClangdSettings otherwise. Other helpers locate and
 * copy the bundled clang tools into WSL, build futures completed on one shared timer thread, and
 * scan a source text to count its leading preamble lines.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.wsl.WSLCommandLineOptions;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.PredefinedVariables;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.toolchains.KnownCStandard;
import com.jetbrains.cidr.lang.toolchains.KnownCppStandard;
import com.jetbrains.cidr.lang.toolchains.KnownLangStandard;
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the mutable state is the cached clangd revision, plus the per-project
 * user-data keys declared below.
 */
public final class ClangUtils {

  /**
   * Revision token from the bundled clangd's version output, filled lazily by getWslClangdDirPath.
   * While it is empty, every call to that method runs the version lookup again.
   */
  @NotNull private static final AtomicReference<String> clangdRevision = new AtomicReference<>("");
  @NotNull public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * Options that must match a whole argument exactly and whose path is the following argument.
   * getPathOptInfo checks this list before the prefix list, so "-isysroot", "-imacros" and
   * "-include" given alone are resolved here.
   */
  @NonNls private static final String[] ourPathOpts = new String[]{
    "--include-directory",
    "--include-directory-after",
    "--include-prefix",
    "--include-with-prefix",
    "--include-with-prefix-after",
    "--include-with-prefix-before",
    "--imacros",
    "--include",
    "-imacros",
    "-include",
    "-isysroot",
  };

  /**
   * Prefixes whose path is either glued on ("-I/usr/inc") or, when the argument equals the prefix,
   * the next argument. The first prefix that matches wins, so the order of entries decides which
   * prefix is split off.
   */
  @NonNls private static final String[] ourPrefixPathOpts = new String[]{
    "-I",
    "--include-directory=",
    "-F",
    "-idirafter",
    "--include-directory-after=",
    "-iframework",
    "-iquote",
    "-isystem",
    "-iprefix",
    "--include-prefix=",
    "-iwithprefix",
    "--include-with-prefix-after=",
    "--include-with-prefix=",
    "-iwithprefixbefore",
    "--include-with-prefix-before=",
    "-isysroot",
    "-iwithsysroot",
    "-imacros",
    "--imacros=",
    "-include",
    "--include=",
  };


  /**
   * Digit counts used by detectEnvironment to split the _MSC_FULL_VER value into major, minor and
   * patch. For example, "192930133" becomes "msvc19.29.30133".
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;


  /**
   * Matches MSVC warning switches with a four-digit warning number, such as "-wd4996", "-we4013"
   * or "-W44242". A bare "-W4" has no four digits after it and does not match. Matching switches
   * are dropped for MSVC-kind compilers.
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");


  /**
   * Project user-data overrides. TRUE or FALSE forces the feature, and null means the answer comes
   * from ClangdSettings (except in unit-test mode, see isClangdOn).
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  public static final Key<Boolean> CLANGD_SHOW_ERRORS_ON = Key.create("CLANGD_SHOW_ERRORS_ON");
  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
  private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

  /**
   * One scheduled thread shared by timeoutAfter and exceptTimeoutAfter. Its tasks only complete a
   * future, so a single thread serves every pending timeout.
   */
  private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

  /**
   * Always true outside unit-test mode. In tests it is true only after forceClangdOn, because
   * CLANGD_ON must hold Boolean.TRUE; the autoboxed true stored by putUserData is that same
   * instance.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() || project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * A plain substring test on the whole define line, so it matches a macro that defines these
   * names and also one whose body merely uses them after a space.
   */
  public static boolean isBlacklistedPPDefine(@NotNull String macro) {
    return macro.contains(" __has_include")
        || macro.contains(" __has_cpp_attribute");
  }

  /**
   * Returns a new list in the original order, without the lines isBlacklistedPPDefine rejects.
   */
  @NotNull
  public static List<String> filterPPDefines(@NotNull List<String> defines) {
    return ContainerUtil.filter(defines, d -> !isBlacklistedPPDefine(d));
  }

  @Nullable
  public static CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo == null) {
      return null;
    }

    OCResolveConfiguration configuration = resolveInfo.configuration;
    VirtualFile root = resolveInfo.root;
    OCLanguageKind languageKind = resolveInfo.languageKind;

    OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);

    OCCompilerKind compilerKind =
      compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
    final File compilerExecutable =
      compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
    final File compilerWorkingDir =
      compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
    final List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();

    return new CLionCompilationInfo(project, configuration, compilerSettings, compilerKind, compilerExecutable, compilerWorkingDir,
                                    root, headerPaths, languageKind, resolveInfo.guessed);
  }

  /**
   * Tries the C++ settings, then the C settings, then the first non-empty list among all compiler
   * settings. It returns an empty list only when every one of them has no search paths.
   */
  @SuppressWarnings("UnstableApiUsage")
  @NotNull
  private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
    List<HeadersSearchPath> pathsSrc = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
    if (!pathsSrc.isEmpty()) return pathsSrc;
    pathsSrc = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
    if (!pathsSrc.isEmpty()) return pathsSrc;
    return config.getAllCompilerSettings().map(x -> x.getHeadersSearchPaths()).filter(
      x -> !x.isEmpty()).findFirst().orElse(Collections.emptyList());
  }

  /**
   * If an empty string is returned, WSL path is either unknown or not needed.
   */
  private static String wslMsIdFromPath(@NotNull @NonNls String path) {
    // Expects system-independent slashes. For example, "//wsl$/Ubuntu/home/u/p" yields "Ubuntu",
    // and any path without the prefix yields "".
    if(!path.startsWith("//wsl$/")) return "";
    int afterWslIndex = path.indexOf("/", "//wsl$/".length());
    return path.substring("//wsl$/".length(), afterWslIndex);
  }

  /**
   * Combines the per-file ids. While nothing is found yet, a non-WSL file leaves the result empty;
   * once an id is found, any later file with a different or empty id makes the whole answer "".
   * Sources [plain, //wsl$/A/...] give "A", while [//wsl$/A/..., plain] give "".
   */
  private static String wslMsIdFromSourceFiles(@NotNull OCResolveConfiguration config) {
    if(config.getSources().isEmpty()) return "";
    String foundWslMsId = "";
    for(VirtualFile src : config.getSources()) {
      @NonNls @NotNull String path = src.getPath();
      String curWslMsId = wslMsIdFromPath(path);
      if(foundWslMsId.isEmpty()) {
        foundWslMsId = curWslMsId;
      }
      else if(!foundWslMsId.equals(curWslMsId)) {
        return "";
      }
    }
    return foundWslMsId;
  }

  /**
   * Returns null if no suitable configuration is found.
   */
  @Nullable
  public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
    // The first element of the returned pair is the chosen configuration. A found configuration
    // with no search paths gives an empty list, not null, and getCurrentWslMsId treats these two
    // cases differently.
    @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
    if (config == null) return null;
    return findHeadersSearchPaths(config);
  }

  /**
   * Project-level form of the lookup above. It returns "" when no preselected or suitable
   * configuration exists.
   */
  private static String wslMsIdFromSourceFiles(@NotNull Project project) {
    @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
    OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
    if (config == null) return "";

    return wslMsIdFromSourceFiles(config);
  }

  /**
   * Disabled entirely unless the copy-to-WSL registry flag is set. Otherwise it tries, in order:
   * the project file's own path, then the first built-in header path under the WSL UNC prefix,
   * then (only when the configuration lists no header paths) the source files. A non-null but
   * non-WSL header list ends in "".
   */
  @NotNull
  public static String getCurrentWslMsId(@NotNull Project project) {
    if(!Registry.is("clion.clang.clangd.copy.to.wsl")) {
      return "";
    }

    @Nullable final VirtualFile projFile = project.getProjectFile();
    if (projFile != null) {
      String projMsId = wslMsIdFromPath(projFile.getPath());
      if(!projMsId.isEmpty()) return projMsId;
    }

    List<HeadersSearchPath> headersSearchPaths = headerSearchPathsForProject(project);
    if(headersSearchPaths == null) return "";

    if (headersSearchPaths.isEmpty()) return wslMsIdFromSourceFiles(project);

    for (HeadersSearchPath path: headersSearchPaths) {
      // Converted to forward slashes so Windows-style "\\wsl$\..." paths match the "//wsl$/"
      // prefix. Only built-in header directories count here.
      @NotNull @NonNls String pathStr = FileUtil.toSystemIndependentName(path.getPath());
      if(path.isBuiltInHeaders() && pathStr.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
        return wslMsIdFromPath(pathStr);
      }
    }
    return "";
  }

  /**
   * Shortcut for callers that need only the classification and not the matched option text.
   */
  @NotNull
  public static PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }

  /**
   * "-I-" is excluded first because it starts with "-I" but carries no path. Examples: "-I" gives
   * NextWithPath with "-I", "-I/inc" gives ThisWithPath with "-I", "--include" gives NextWithPath,
   * and "-O2" gives NotAPathOpt with "-O2" itself.
   */
  @NotNull
  public static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    if (option.equals("-I-")) return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    for (String opt : ourPathOpts) {
      if (option.equals(opt)) {
        return new PathOptInfo(PathOptType.NextWithPath, opt);
      }
    }
    for (String opt : ourPrefixPathOpts) {
      if (option.startsWith(opt)) {
        return new PathOptInfo(option.equals(opt) ? PathOptType.NextWithPath : PathOptType.ThisWithPath, opt);
      }
    }
    return new PathOptInfo(PathOptType.NotAPathOpt, option);
  }

  /**
   * Appends to transformed in the same order as original. nextIsPathOption carries across
   * iterations, so the argument after a NextWithPath option is treated as a bare path. Paths are
   * rewritten for WSL when the converter is in WSL mode and switched to the host separator
   * otherwise. Non-path options pass through unchanged, except "-std:" forms.
   */
  public static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original, ClangUrlConverter urlConverter) {
    boolean nextIsPathOption = false;
    for (String optionSrc : original) {
      String option;
      if (nextIsPathOption) {
        if (urlConverter.isWslMode()) {
          option = urlConverter.fixWslPathWhenRequired(optionSrc);
        }
        else {
          option = FileUtil.toSystemDependentName(optionSrc);
        }
        nextIsPathOption = false;
      }
      else {
        // Checked before path classification: "-std:c++17" becomes "-std=c++17" by replacing only
        // the first colon.
        if (optionSrc.startsWith("-std:")) {
          option = optionSrc.replaceFirst(":", "=");
        }
        else {
          @NotNull PathOptInfo optInfo = getPathOptInfo(optionSrc);
          switch (optInfo.type) {
            case NextWithPath:
              option = optionSrc;
              nextIsPathOption = true;
              break;
            case ThisWithPath:
              if (urlConverter.isWslMode()) {
                // Only the path part after the matched prefix is converted, so "-I/home/x" keeps
                // its "-I" and has "/home/x" rewritten.
                option = optInfo.opt + urlConverter.fixWslPathWhenRequired(optionSrc.substring(optInfo.opt.length()));
              }
              else {
                option = FileUtil.toSystemDependentName(optionSrc);
              }
              break;
            default:
              option = optionSrc;
          }
        }
      }
      transformed.add(option);
    }
  }

  /**
   * Returns null when there is no compilation info or the command cannot be built. Otherwise the
   * result holds the input-file URI, the entry-file URI, the working directory, the full argument
   * list and the defines. It must run under read access because it reads workspace configuration.
   */
  @Nullable
  public static ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter urlConverter,
                                                               @NotNull Project project,
                                                               @NotNull VirtualFile file,
                                                               @NotNull @NonNls String pathToMacrosFile,
                                                               @NotNull Cpp20ModulesContext cpp20Paths,
                                                               @Nullable ResolveInfo resolveInfo) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      }
      return null;
    }

    // Starts at the default trust; a guessed configuration is marked with with(2). A user-defined
    // command later resets it to the default.
    Trustworthiness trustworthiness = new Trustworthiness();
    if (ccInfo.isGuessed()){
      trustworthiness=trustworthiness.with(2);
    }

    ClangCompilationCommand clangCommand;
    try {
      // false makes the translation unit's root file the entry file, so headers are compiled in
      // the context of the file that includes them.
      clangCommand = createCompilationCommand(urlConverter, file, ccInfo, false);
    }
    catch (IOException ex) {
      clangCommand = null;
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
    }
    if(clangCommand == null) {
      return null;
    }

    String entryFileUri = urlConverter.toUri(clangCommand.entryFile);
    final List<String> compilerOptions = new ArrayList<>();
    // User-defined commands, keyed by the input file's path, replace the whole generated argument
    // list, including the leading IDE options and the "--" separator.
    Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    boolean isWsl = urlConverter.isWslMode();
    if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile.getPath())) {
      compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile.getPath()));
      if (compilerOptions.size() > 0) {
        // the last user option is treated as the entry file when it exists
        String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
        // The last user option becomes the entry file only if that path exists on disk; otherwise
        // the entry URI from the generated command is kept.
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = urlConverter.toUri(new File(userEntryFile), false);
        }
      }
      trustworthiness = new Trustworthiness();
    }
    else {
      // The generated list is laid out as: executable, options that switch off standard headers
      // and libraries, IDE macros, translated project options, -imacros file, optional module
      // options, "--", and the entry-file path.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));

      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nocudalib");
      compilerOptions.add("-nostdlibinc");
      if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
        // allow using builtins header files
        compilerOptions.add("-ibuiltininc");
      }

      compilerOptions.add("-ccc-no-implicit-pch-or-pth");

      // provide macro which allows to distinguish CLion & analyzers among others
      final List<String> ideMacros = ContainerUtil.map(PredefinedVariables.getIDEVariables(), it ->
        String.format("-D__%s__=%sL", it, PredefinedVariables.getVersionNumber()));
      // Each IDE variable name N becomes "-D__N__=<version>L". For example, with version 123 it
      // becomes "-D__N__=123L", so the value is a long literal.
      compilerOptions.addAll(ideMacros);

      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, urlConverter);

      // The macros file path is converted to clangd's view of the path; an empty result means no
      // -imacros option is added.
      String macroFile = urlConverter.path2ClangdPath(new File(pathToMacrosFile), false);
      if (!macroFile.isEmpty()) {
        compilerOptions.add("-imacros" + macroFile);
      }
      // module-map
      if (!cpp20Paths.modulesCachePath.isEmpty() && !cpp20Paths.moduleMapPath.isEmpty() && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
        // Reached only when the module cache, the module map and the C++20 module map paths are
        // all non-empty. Each "-Xclang" hands the single following option to the compiler frontend
        // rather than the driver.
        compilerOptions.add("-fmodules");
        compilerOptions.add("-fcxx-modules");
        compilerOptions.add("-fno-implicit-module-maps");
        compilerOptions.add("-fno-builtin-module-map");
        String moduleCachePath = urlConverter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
        compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);
        compilerOptions.add("-Xclang");
        String moduleMapPath = urlConverter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
        compilerOptions.add("-fmodule-map-file=" + moduleMapPath);
        compilerOptions.add("-Xclang");
        String cpp20ModuleMapPath = urlConverter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
        compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);
        compilerOptions.add("-Xclang");
        compilerOptions.add("-fallow-pcm-with-compiler-errors");
      }

      // Ends option parsing, so the following file path is never read as an option even if it
      // begins with "-".
      compilerOptions.add("--");

      // On Windows a file URI path looks like "/C:/src/a.cpp"; the leading slash is removed to
      // give "C:/src/a.cpp". In WSL mode the Linux-style path is kept as is.
      String path = URI.create(entryFileUri).getPath();
      if (SystemInfo.isWindows && !urlConverter.isWslMode() && path.startsWith("/")) {
        path = path.substring(1);
      }
      compilerOptions.add(path);
    }

    // An empty defines string is passed on as null.
    String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;

    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is sent as a URI built from its forward-slash form instead
    // of as a plain path.
    if (isWsl){
      workingDir = FileUtil.toSystemIndependentName(workingDir);
      workingDir = urlConverter.toUri(new File(workingDir), false);
    }

    // Uses the host compiler kind when features name one (CUDA). MSVC and other kinds read
    // separate registry keys to decide whether predefines are used.
    OCCompilerKind compKind = getCompilerKind(ccInfo);
    boolean usePredefines = compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc")
                            || compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines");

    final ClionCompileCommandParams compileCommandParams =
      new ClionCompileCommandParams(urlConverter.toUri(clangCommand.inputFile),
                                    entryFileUri,
                                    workingDir,
                                    compilerOptions,
                                    "/dev/null",
                                    usePredefines);
    return new ClangdCompilationCommand(compileCommandParams, macroDefinitions,trustworthiness);
  }

  /**
   * Tells diagnostics reported through an included file apart from ones in the file itself, by the
   * message prefix alone.
   */
  public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  /**
   * Intermediate result of createCompilationCommand, before URI conversion and before the
   * IDE-specific arguments are added.
   */
  private static final class ClangCompilationCommand {
    @NotNull public final VirtualFile inputFile;
    @NotNull public final VirtualFile entryFile;
    @NotNull public final String workingDir;
    @NotNull public final String compilerExecutable;
    @NotNull public final List<String> compilerOptions;
    @Nullable public final String preprocessorDefines;

    ClangCompilationCommand(
      @NotNull final VirtualFile inputFile,
      @NotNull final VirtualFile entryFile,
      @NotNull final String workingDir,
      @NotNull final String compilerExecutable,
      @NotNull final List<String> compilerOptions, @Nullable final String defines) {
      this.inputFile = inputFile;
      this.entryFile = entryFile;

      this.workingDir = workingDir;
      this.compilerExecutable = compilerExecutable;
      // Read-only view of the list it was given, so getCompilationCommand cannot change the
      // options while reading them.
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);

      this.preprocessorDefines = defines;
    }
  }

  /**
   * Throws IOException by declaration, which getCompilationCommand logs and turns into null. It
   * throws ProcessCanceledException when the project is already disposed, which aborts the request
   * instead of returning null.
   */
  @NotNull
  private static ClangCompilationCommand createCompilationCommand(
    @NotNull final ClangUrlConverter converter,
    @NotNull final VirtualFile inputVirtualFile,
    @NotNull final CLionCompilationInfo info,
    final boolean useInputFileAsEntryFile) throws IOException {

    if (info.getProject().isDisposed()) {
      throw new ProcessCanceledException();
    }

    final CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    final VirtualFile rootVirtualFile = info.getRootVirtualFile();

    // by default the root file of the translation unit is the entry file;
    // otherwise the input file is its own translation unit.
    final VirtualFile inputFile = inputVirtualFile;
    // With useInputFileAsEntryFile false, the root file of the translation unit is the entry file
    // while the input file stays the file being analysed.
    final VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;

    final OCResolveConfiguration configuration = info.getConfiguration();
    final OCLanguageKind languageKind = info.getLanguageKind();
    final OCCompilerKind compiler = info.getCompilerKind();
    final File compilerWorkingDir = info.getCompilerWorkingDir();

    // Defines come from the settings of the root file, not the input file, and pass through
    // filterPPDefines before the driver choice below.
    final List<String> preprocessorDefines = ClangUtils.filterPPDefines(
      configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());

    final String compilerExecutable;
    // For MSVC and clang-cl kinds the real compiler cannot be used as the driver, so the name
    // depends on the defines. "#define __cplusplus" alone or followed by a value selects clang++;
    // otherwise clang is used. Other kinds use the configured executable's absolute path.
    if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
      // compile as c++ if __cplusplus is defined
      if (ContainerUtil.exists(preprocessorDefines,
                               d -> d.equals("#define __cplusplus") || d.startsWith("#define __cplusplus "))) {
        compilerExecutable = "clang++";
      }
      else {
        compilerExecutable = "clang";
      }
    }
    else {
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }

    // Order of the argument list: processed switches, then Qt helper directories, then include
    // directories, and finally -ferror-limit=0 so diagnostics are never cut off.
    addCompilerSwitches(converter, info, compilerOptions);
    addQobjectDefsDirectories(info, compilerOptions);
    addIncludeDirectories(info, compilerOptions);
    compilerOptions.addSingleRaw("-ferror-limit=0");

    return new ClangCompilationCommand(inputFile, entryFile, compilerWorkingDir.getAbsolutePath(), compilerExecutable,
                                       compilerOptions.getArgs(),
                                       preparePreprocessorDefines(preprocessorDefines));
  }

  /**
   * Runs the configured switches through a chain whose order matters. -Xclang pairs are pulled out
   * first so later filters never see them, and they are re-added raw after the filtered switches.
   * Search paths are dropped because addIncludeDirectories adds them again. The language standard
   * is settled before the GCC -fconcepts rewrite and the erroneous-flag filter. The later helpers
   * inspect the processed switches, and user flags are appended last.
   */
  private static void addCompilerSwitches(@NotNull ClangUrlConverter converter, @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    if (ccInfo.getLanguageKind().isCuda()) {
      Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
      // For CUDA, host compiler flags stored in the compiler features replace the configured
      // switches, but only when the stored value is a CidrCompilerSwitches.
      final Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
      if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
        compilerSwitches = (CidrCompilerSwitches)hostCompilerSwitches;
      }
    }

    // Defines joined by newlines. Target detection searches this text by substring, and macro
    // values are read up to the next newline.
    final String definesString = StringUtil.join(ClangUtils.filterPPDefines(ccInfo.getConfiguration()
                                                                              .getCompilerSettings(ccInfo.getLanguageKind(),
                                                                                                   ccInfo.getRootVirtualFile())
                                                                              .getPreprocessorDefines()), "\n");

    final List<String> XClangArgs = new ArrayList<>();
    compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, definesString, compilerSwitches);
    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());
    switchBuilder.addAll(compilerSwitches);
    switchBuilder.addAllRaw(XClangArgs);

    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, definesString, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addCudaIncludeIfNeeded(converter, ccInfo, compilerSwitches, switchBuilder);

    addCudaSwitches(ccInfo, switchBuilder);

    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  /**
   * Only for GCC-kind compilers with a literal "-fconcepts". For example, ["-std=c++17",
   * "-fconcepts", "-O2"] becomes ["-std=c++20", "-O2"]. Without any -std= option, "-std=c++20" is
   * appended instead. Only the first -std= option is replaced, and only one "-fconcepts" is
   * removed.
   */
  @NotNull
  private static CidrCompilerSwitches addGccConceptsIfNeeded(
    @NotNull CLionCompilationInfo ccInfo,
    @NotNull CidrCompilerSwitches compilerSwitches) {
    // for GCC, -fconcepts is replaced with -std=c++20
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
      return compilerSwitches;
    }
    List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    boolean hasConceptsFlag = flags.stream().anyMatch(it -> it.equals("-fconcepts"));
    if (!hasConceptsFlag) {
      return compilerSwitches;
    }
    int cxxStandardIdx = ContainerUtil.indexOf(flags, it -> it.startsWith("-std="));
    if (cxxStandardIdx == -1) {
      flags.add("-std=c++20");
    }
    else {
      flags.set(cxxStandardIdx, "-std=c++20");
    }
    flags.remove("-fconcepts");
    return new CidrCompilerSwitches(flags);
  }

  /**
   * Only for the CUDA language kind. Each "-Xclang" passes the following option straight to the
   * frontend.
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo,
                                      @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    // default CUDA frontend options
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");
  }

  /**
   * Skipped when the switches already contain a standalone "-x"; a glued "-xc++" does not count.
   * The C family maps to c, objective-c, c++ and objective-c++, CUDA maps to cuda, and any other
   * kind adds nothing.
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return;
    }
    OCLanguageKind languageKind = ccInfo.getLanguageKind();
    if (languageKind instanceof CLanguageKind) {
      switch ((CLanguageKind)languageKind) {
        case C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c");
          break;
        case OBJ_C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c");
          break;
        case CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c++");
          break;
        case OBJ_CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c++");
          break;
        default:
          LOG.warn("Unexpected language kind: " + languageKind);
          break;
      }
    } else if (languageKind instanceof CUDALanguageKind) {
      switchBuilder.addSingleRaw("-x");
      switchBuilder.addSingleRaw("cuda");
    }
  }

  /**
   * The host compiler kind stored in the compiler features takes priority over the configured
   * kind; the stored value is cast to OCCompilerKind.
   */
  @NotNull
  private static OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
    Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
    if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
      return (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
    }
    return ccInfo.getCompilerKind();
  }

  /**
   * Each option is added independently. MSVC and clang-cl kinds get MS compatibility. MSVC or GCC
   * kinds compiling C++17 or later get relaxed template-template arguments. Any settings that
   * report the data-placement-operator feature get the IAR compatibility option.
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                   @NotNull CidrCompilerSwitches compilerSwitches,
                                                   @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerKind compilerKind = getCompilerKind(ccInfo);

    if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }

    if ((compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == GCCCompilerKind.INSTANCE) &&
        ccInfo.getLanguageKind().isCpp() &&
        KnownCppStandard.isCpp17OrLater(compilerSwitches)) {
      switchBuilder.addSingleRaw("-frelaxed-template-template-args");
    }

    if (ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
      switchBuilder.addSingleRaw("-fclion-iar-compatibility");
    }
  }

  /**
   * Only for CUDA. The cuda_wrappers directory is added before the plain CUDA header directory, so
   * it is searched first.
   */
  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrCompilerSwitches compilerSwitches,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    final String cudaWrapperPath = ClangUtils.getClangCudaHeaderDir(converter) + "/cuda_wrappers";
    switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

    final String cudaIncludePath = ClangUtils.getClangCudaHeaderDir(converter);
    switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
  }

  /**
   * Picks a standard from the compiler features. Only when neither the features nor the switches
   * name one does it use the fallback standard. GCC kind maps to the GNU variant, for example
   * CPP17 to GNU_17 and C23 to GNU2X. When the features are null but the switches already name a
   * standard, the switches are returned unchanged.
   */
  @NotNull
  static CidrCompilerSwitches addLanguageStandardIfNeeded(
    @NotNull final CLionCompilationInfo ccInfo,
    @NotNull final String definesString,
    @NotNull final CidrCompilerSwitches compilerSwitches) {
    OCLanguageStandard featureStd =
      (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    final boolean gnuMode = ccInfo.getCompilerKind() == GCCCompilerKind.INSTANCE;

    KnownLangStandard knownStandard = null;
    // no standard known at all: use the fallback one
    if (featureStd == null && KnownLangStandard.findLangStandard(compilerSwitches) == null) {
      featureStd = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
    }

    if (featureStd == OCLanguageStandard.CPP98) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_98 : KnownCppStandard.CPP_98;
    }
    else if (featureStd == OCLanguageStandard.CPP11) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_11 : KnownCppStandard.CPP_11;
    }
    else if (featureStd == OCLanguageStandard.CPP14) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_14 : KnownCppStandard.CPP_14;
    }
    else if (featureStd == OCLanguageStandard.CPP17) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_17 : KnownCppStandard.CPP_17;
    }
    else if (featureStd == OCLanguageStandard.CPP20) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_20 : KnownCppStandard.CPP_20;
    }
    else if (featureStd == OCLanguageStandard.CPP23) {
      knownStandard = gnuMode ? KnownCppStandard.GNU_23 : KnownCppStandard.CPP_23;
    }
    else if (featureStd == OCLanguageStandard.C89) {
      knownStandard = gnuMode ? KnownCStandard.GNU89 : KnownCStandard.C89;
    }
    else if (featureStd == OCLanguageStandard.C99) {
      knownStandard = gnuMode ? KnownCStandard.GNU99 : KnownCStandard.C99;
    }
    else if (featureStd == OCLanguageStandard.C11) {
      knownStandard = gnuMode ? KnownCStandard.GNU11 : KnownCStandard.C11;
    }
    else if (featureStd == OCLanguageStandard.C17) {
      knownStandard = gnuMode ? KnownCStandard.GNU17 : KnownCStandard.C17;
    }
    else if (featureStd == OCLanguageStandard.C23) {
      knownStandard = gnuMode ? KnownCStandard.GNU2X : KnownCStandard.C2X;
    }

    if (knownStandard != null) {
      return setLangStandard(knownStandard, compilerSwitches);
    }
    return compilerSwitches;
  }

  /**
   * C++ and CUDA use the project's CLANGD_CXX_LANGUAGE_STANDARD override or the latest C++
   * standard; every other kind uses the C override or the latest C standard.
   */
  @NotNull
  private static OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind, @NotNull Project project) {
    if (languageKind.isCpp() || languageKind.isCuda()) {
      OCLanguageStandard me = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);
      return me != null ? me : OCLanguageStandard.latestCpp();
    }
    else {
      final OCLanguageStandard me = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
      return me != null ? me : OCLanguageStandard.latestC();
    }
  }

  /**
   * Adds nothing when the switches already resolve to the same standard. Otherwise it appends the
   * new flag after the existing ones rather than replacing an older -std option.
   */
  @NotNull
  private static CidrCompilerSwitches setLangStandard(
    @NotNull KnownLangStandard std,
    @NotNull CidrCompilerSwitches switches) {
    if (std != KnownLangStandard.findLangStandard(switches)) {
      final List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
      updatedFlags.add(std.getCommandLineFlag());
      return new CidrCompilerSwitches(updatedFlags);
    }
    return switches;
  }

  /**
   * The format is --target=<arch>-<vendor>-<os>-<environment>
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull String definesString,
                                        @NotNull CidrCompilerSwitches compilerSwitches,
                                        @NotNull CidrSwitchBuilder switchBuilder) {
    // If "--target=<arch>-<vendor>-<os>-<environment>" not present, autodetect it
    boolean hasTargetParam = false;
    // An explicit "--target=" in the switches always wins. Otherwise the triple is built from the
    // defines and any project overrides. For example, defines containing "__x86_64__" and
    // "__linux__" give "--target=x86_64-unknown-linux-unknown".
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetParam = true;
        break;
      }
    }
    if (!hasTargetParam) {
      String architecture = detectArchitecture(ccInfo.getProject(), definesString);
      String vendor = "unknown";
      String os = detectOS(ccInfo.getProject(), definesString);
      String environment = detectEnvironment(ccInfo.getProject(), definesString, architecture);

      if (architecture != null) switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      // If the architecture is unknown, try to detect some known bitnesses
      else {
        // Used only when no architecture is known: a size_t of 4 or 8 bytes picks a generic 32- or
        // 64-bit triple, and any other or missing size adds no target.
        Short sizeTSize = (Short)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.TypeSize.SIZE_T);

        if (sizeTSize != null) {
          switch (sizeTSize.intValue()) {
            case 4: switchBuilder.addSingleRaw("--target=le32-unknown-nacl-unknown"); break;
            case 8: switchBuilder.addSingleRaw("--target=le64-unknown-unknown-unknown"); break;
            default:
          }
        }
      }
    }
  }

  /**
   * A CLANGD_ARCHITECTURE override is returned as is. Otherwise each test is a substring search
   * over all defines, so the order matters: 64-bit x86 is tried before 32-bit, and __powerpc64__
   * before __powerpc__. Null means no known architecture matched.
   */
  @Nullable
  private static String detectArchitecture(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) {
      return forced;
    }
    String architecture = null;

    // x86 (64-bit)
    if (defines.contains("__x86_64__") || defines.contains("__amd64__") || defines.contains("_M_X64") || defines.contains("_M_AMD64")) {
      architecture = "x86_64";
    }
    // x86 (32-bit)
    else if (defines.contains("__i386__") ||
             defines.contains("__i486__") ||
             defines.contains("__i586__") ||
             defines.contains("__i686__") ||
             defines.contains("__i786__") ||
             defines.contains("__i886__") ||
             defines.contains("__i986__") ||
             defines.contains("_M_IX86") ||
             defines.contains("_M_I86") ||
             defines.contains("__X86__") ||
             defines.contains("__I86__") ||
             defines.contains("_X86_")) {
      architecture = "i386";
    }
    // ARM (64-bit)
    else if (defines.contains("__aarch64__") || defines.contains("_M_ARM64")) {
      architecture = "arm64";
    }
    // ARM (32-bit)
    else if (defines.contains("__arm__") || defines.contains("_M_ARM")) {
      architecture = "arm";
    }
    // MIPS
    else if (defines.contains("__mips__")) {
      architecture = "mips";
    }
    // IBM Power Architecture (PowerPC)
    else if (defines.contains("__powerpc64__")) {
      architecture = "powerpc64";
    }
    else if (defines.contains("__powerpc__") || defines.contains("_M_PPC")) {
      architecture = "powerpc";
    }
    else if (defines.contains("__riscv")) {
      // __riscv_xlen equal to 32 gives riscv32. Any other value, a missing macro or a non-numeric
      // value gives riscv64 through the default of 64.
      architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
    }
    else if (defines.contains("__AVR__")) {
      architecture = "avr";
    }

    return architecture;
  }

  /**
   * The CLANGD_OS override wins. Otherwise Apple markers are tested first, then Windows, Linux and
   * FreeBSD, and anything else gives "unknown".
   */
  @NotNull
  private static String detectOS(@NotNull Project project, @NotNull String defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) {
      return forced;
    }
    if (defines.contains("__APPLE__") || defines.contains("__MACH__")) {
      return "darwin";
    }
    else if (defines.contains("_WIN32") || defines.contains("_WIN64")) {
      return "windows";
    }
    else if (defines.contains("__linux__")) {
      // Linux
      return "linux";
    }
    else if (defines.contains("__FreeBSD__")) {
      return "freebsd";
    }
    else {
      return "unknown";
    }
  }

  /**
   * The CLANGD_ENVIRONMENT override wins. Otherwise Cygwin, MinGW, MSVC and RISC-V float ABIs are
   * tested in that order; a result for "unknown" covers everything else. The RISC-V checks run
   * only when _MSC_FULL_VER is absent.
   */
  @NotNull
  private static String detectEnvironment(@NotNull Project project, @NotNull String defines, @Nullable String architecture) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) {
      return forced;
    }
    if (defines.contains("__CYGWIN__")) {
      return "cygnus";
    }
    else if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) {
      return "gnu";
    }
    // Microsoft Visual C++
    else if (defines.contains("_MSC_FULL_VER")) {
      // Value starts one character after the macro name and ends at the next newline. For "#define
      // _MSC_FULL_VER 192930133\n" the version is "192930133".
      int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1; // Add 1 for the space delimiter
      int versionEndPos = defines.indexOf('\n', versionStartPos);

      if (versionStartPos >= 0 && versionEndPos >= 0) {
        String version = defines.substring(versionStartPos, versionEndPos);

        // Needs more than four digits. "192930133" is split into "19", "29" and "30133"; a shorter
        // value falls through to "unknown".
        if (version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
          String major = version.substring(0, MSVC_MAJOR_LENGTH);
          String minor = version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
          String patch = version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);

          return "msvc" + major + "." + minor + "." + patch;
        }
      }
    }
    else {
      // Float ABI names depend on width: riscv32 gives ilp32f or ilp32d, and any other
      // architecture, including null, gives lp64f or lp64d.
      if (defines.contains("__riscv_float_abi_single")) {
        return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
      }
      if (defines.contains("__riscv_float_abi_double")) {
        return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
      }
      if (defines.contains("__riscv_abi_rve")) {
        return "ilp32e";
      }
      if (defines.contains("__riscv_float_abi_soft")) {
        return "unknown";
      }
    }
    return "unknown";
  }

  /**
   * Finds the first occurrence of the name anywhere in the text and returns what lies between the
   * following space and the next newline. For "#define __riscv_xlen 32\n" it returns "32". It
   * returns null when the name is absent or no newline follows.
   */
  @Nullable
  private static String getStringValueOfMacro(@NotNull String defines, @NotNull String macroName) {
    int indexOfMacroName = defines.indexOf(macroName);
    if (indexOfMacroName >= 0) {
      int indexOfMacroValue = indexOfMacroName + macroName.length() + 1; // Add 1 for the space delimiter
      int indexOfEndOfMacroDefinition = defines.indexOf('\n', indexOfMacroValue);

      if (indexOfEndOfMacroDefinition >= 0) {
        return defines.substring(indexOfMacroValue, indexOfEndOfMacroDefinition);
      }
    }
    return null;
  }

  /**
   * Trims the raw value and parses it as a decimal integer; a non-numeric value gives null rather
   * than an exception.
   */
  @Nullable
  private static Integer getIntValueOfMacro(@NotNull String defines, @NotNull String macroName) {
    String stringValue = getStringValueOfMacro(defines, macroName);
    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      }
      catch (NumberFormatException ignored) {
      }
    }
    return null;
  }

  /**
   * Returns defaultValue when the macro is missing or not numeric.
   */
  private static int getIntValueOfMacroOr(@NotNull String defines, @NotNull String macroName, int defaultValue) {
    Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }

  /**
   * Drops definitions of builtin function-like macros, the unsupported va_* and similar builtins,
   * and __extension__, matched by line prefix. Each kept line gets a trailing newline, and the
   * builtin-to-intrinsic mappings are appended after all project defines.
   */
  private static String preparePreprocessorDefines(@NotNull List<String> defines) {
    Stream<String> definesStream = defines.stream();

    definesStream = definesStream.filter(define -> /* Built-ins */ (!define.startsWith("#define __has_feature(") &&
                                                                    !define.startsWith("#define __has_extension(") &&
                                                                    !define.startsWith("#define __has_builtin(") &&
                                                                    !define.startsWith("#define __has_attribute(") &&
                                                                    !define.startsWith("#define __has_include(") &&
                                                                    !define.startsWith("#define __has_include_next(") &&
                                                                    !define.startsWith("#define __has_warning(") &&
                                                                    !define.startsWith("#define __is_identifier(") &&
                                                                    !define.startsWith("#define __building_module(") &&
                                                                    !define.startsWith("#define __has_cpp_attribute(") &&
                                                                    !define.startsWith("#define __has_c_attribute(") &&
                                                                    !define.startsWith("#define __has_declspec(") &&
                                                                    !define.startsWith("#define __is_target_arch(") &&
                                                                    !define.startsWith("#define __is_target_vendor(") &&
                                                                    !define.startsWith("#define __is_target_os(") &&
                                                                    !define.startsWith("#define __is_target_environment(") &&
                                                                    !define.startsWith("#define __is_target_variant_os(") &&
                                                                    !define.startsWith("#define __is_target_variant_environment(")) &&
                                                                     /* Built-ins unsupported by clang */ (!define.startsWith(
                                                                       "#define __builtin_va_start(list, paramN)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_va_arg(list, type)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_va_end(list)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_va_copy(dest, src)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_offsetof(type, member)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_types_compatible_p(X,Y)") &&
                                                                                                           !define.startsWith(
                                                                                                             "#define __builtin_choose_expr(C,T,E)")) &&
                                                                     /* GNU extensions */
                                                                     (!define.startsWith("#define __extension__")));

    // Every kept define ends with a newline, so the appended mapping block always starts on its
    // own line.
    StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);
    return filteredDefines.toString();
  }

  /**
   * Appends a fixed list of x86 builtin names, each mapped to an intrinsic name. Every line ends
   * in a newline, and these come after the project defines.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    // Clang builtins -> compiler-specific/platform-specific intrinsics
    defines.append(
      "#define __builtin_ia32_addps _mm_add_ps\n" +
      "#define __builtin_ia32_addsd _mm_add_sd\n" +
      "#define __builtin_ia32_addpd _mm_add_pd\n" +
      "#define __builtin_ia32_addss _mm_add_ss\n" +
      "#define __builtin_ia32_paddb128 _mm_add_epi8\n" +
      "#define __builtin_ia32_paddw128 _mm_add_epi16\n" +
      "#define __builtin_ia32_paddd128 _mm_add_epi32\n" +
      "#define __builtin_ia32_paddq128 _mm_add_epi64\n" +
      "#define __builtin_ia32_subps _mm_sub_ps\n" +
      "#define __builtin_ia32_subsd _mm_sub_sd\n" +
      "#define __builtin_ia32_subpd _mm_sub_pd\n" +
      "#define __builtin_ia32_subss _mm_sub_ss\n" +
      "#define __builtin_ia32_psubb128 _mm_sub_epi8\n" +
      "#define __builtin_ia32_psubw128 _mm_sub_epi16\n" +
      "#define __builtin_ia32_psubd128 _mm_sub_epi32\n" +
      "#define __builtin_ia32_psubq128 _mm_sub_epi64\n" +
      "#define __builtin_ia32_mulsd _mm_mul_sd\n" +
      "#define __builtin_ia32_mulpd _mm_mul_pd\n" +
      "#define __builtin_ia32_mulps _mm_mul_ps\n" +
      "#define __builtin_ia32_mulss _mm_mul_ss\n" +
      "#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n" +
      "#define __builtin_ia32_divsd _mm_div_sd\n" +
      "#define __builtin_ia32_divpd _mm_div_pd\n" +
      "#define __builtin_ia32_divps _mm_div_ps\n" +
      "#define __builtin_ia32_divss _mm_div_ss\n" +
      "#define __builtin_ia32_andpd _mm_and_pd\n" +
      "#define __builtin_ia32_andps _mm_and_ps\n" +
      "#define __builtin_ia32_pand128 _mm_and_si128\n" +
      "#define __builtin_ia32_andnpd _mm_andnot_pd\n" +
      "#define __builtin_ia32_andnps _mm_andnot_ps\n" +
      "#define __builtin_ia32_pandn128 _mm_andnot_si128\n" +
      "#define __builtin_ia32_orpd _mm_or_pd\n" +
      "#define __builtin_ia32_orps _mm_or_ps\n" +
      "#define __builtin_ia32_por128 _mm_or_si128\n" +
      "#define __builtin_ia32_xorpd _mm_xor_pd\n" +
      "#define __builtin_ia32_xorps _mm_xor_ps\n" +
      "#define __builtin_ia32_pxor128 _mm_xor_si128\n" +
      "#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n" +
      "#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n" +
      "#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n" +
      "#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n" +
      "#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n" +
      "#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n" +
      "#define __builtin_ia32_loadhpd _mm_loadh_pd\n" +
      "#define __builtin_ia32_loadlpd _mm_loadl_pd\n" +
      "#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n" +
      "#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n" +
      "#define __builtin_ia32_cmpltps _mm_cmplt_ps\n" +
      "#define __builtin_ia32_cmpleps _mm_cmple_ps\n" +
      "#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n" +
      "#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n" +
      "#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n" +
      "#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n" +
      "#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n" +
      "#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n" +
      "#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n" +
      "#define __builtin_ia32_cmpordps _mm_cmpord_ps\n" +
      "#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n" +
      "#define __builtin_ia32_cmpltss _mm_cmplt_ss\n" +
      "#define __builtin_ia32_cmpless _mm_cmple_ss\n" +
      "#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n" +
      "#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n" +
      "#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n" +
      "#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n" +
      "#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n" +
      "#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n" +
      "#define __builtin_ia32_cmpordss _mm_cmpord_ss\n" +
      "#define __builtin_ia32_movss _mm_move_ss\n" +
      "#define __builtin_ia32_movsd _mm_move_sd\n" +
      "#define __builtin_ia32_movhlps _mm_movehl_ps\n" +
      "#define __builtin_ia32_movlhps _mm_movelh_ps\n" +
      "#define __builtin_ia32_movqv4si _mm_move_epi64\n" +
      "#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n" +
      "#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n" +
      "#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n" +
      "#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n" +
      "#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n" +
      "#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n" +
      "#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n" +
      "#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n" +
      "#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n" +
      "#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n" +
      "#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n" +
      "#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n" +
      "#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n" +
      "#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n" +
      "#define __builtin_ia32_cmplepd _mm_cmple_pd\n" +
      "#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n" +
      "#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n" +
      "#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n" +
      "#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n" +
      "#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n" +
      "#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n" +
      "#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n" +
      "#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n" +
      "#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n" +
      "#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n" +
      "#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n" +
      "#define __builtin_ia32_cmplesd _mm_cmple_sd\n" +
      "#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n" +
      "#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n" +
      "#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n" +
      "#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n" +
      "#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n" +
      "#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n" +
      "#define __builtin_ia32_cvttss2si64 _mm_cvttss_si64\n" +
      "#define __builtin_ia32_shufpd _mm_shuffle_pd\n" +
      "#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n" +
      "#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n" +
      "#define __builtin_ia32_pshufd _mm_shuffle_epi32\n" +
      "#define __builtin_ia32_movshdup _mm_movehdup_ps\n" +
      "#define __builtin_ia32_movsldup _mm_moveldup_ps\n" +
      "#define __builtin_ia32_maxps _mm_max_ps\n" +
      "#define __builtin_ia32_pslldi128 _mm_slli_epi32\n" +
      "#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n" +
      "#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n" +
      "#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n" +
      "#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n" +
      "#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n" +
      "#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n" +
      "#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n" +
      "#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n" +
      "#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n");
  }

  /**
   * Splits the settings string on commas and trims each part. Non-warning flags are always added.
   * A warning flag is skipped when its name (without "-W" or "-Wno-") is in the project's disabled
   * warnings. For example, "-Wall, -Wno-unused" with disabled ["unused"] keeps only "-Wall".
   */
  private static void applyUserFlags(@NotNull final Project project, @NotNull final CidrSwitchBuilder compilerOptions) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    final List<String> userFlags =
      ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), String::trim);
    final List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

    if (!ContainerUtil.isEmpty(userFlags)) {
      for (String flag : userFlags) {
        if (isWarningOption(flag)) {
          String warnOptName = ClangUtils.getWarningName(flag);
          if (disabledWarnings == null || !disabledWarnings.contains(warnOptName)) {
            compilerOptions.addSingleRaw(flag);
          }
        }
        else {
          compilerOptions.addSingleRaw(flag);
        }
      }
    }
  }

  @NotNull
  private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    // The filter keeps state between calls, so a fresh instance is made for each call. The skip
    // flag assumes options are presented in command-line order.
    BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }
        // -include-pch and its file are left for filterOutErroneousFlags.
        if (parameter.equals("-include-pch")) {
          // Kept here because "-include-pch" starts with the "-include" prefix and would otherwise
          // be dropped alone, stranding its file argument. filterOutErroneousFlags removes the
          // pair later.
          return true;
        }
        // Glued paths such as "-I/inc" are dropped. Split forms such as "-isystem /inc" drop the
        // option and, through skipOptionValue, the next argument too.
        ClangUtils.PathOptType pathOptType = ClangUtils.getPathOptType(parameter);
        switch (pathOptType) {
          case ThisWithPath:
            // filter out this parameter if it is path that starts with `prefix`
            return false;
          case NextWithPath:
            skipOptionValue = true;
            // filter out next parameter because it is path option
            return false;
          case NotAPathOpt:
            return true;
          default:
            return true;
        }
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  /**
   * Moves every "-Xclang X" pair into rawArgs and removes it from the switches. "/clang:-foo" is
   * moved as "-foo". A bare "/clang:" with nothing after it stays in the switches.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                    @NotNull List<String> rawArgs) {
    return compilerSwitches.filterOptions(new BiFunction<String, String, Boolean>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(@NonNls String param, @NonNls String nextParam) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        if (param.equals("-Xclang")) {
          rawArgs.add(param);
          rawArgs.add(nextParam);
          skipNext = true;
          return false;
        }
        else if (param.startsWith("/clang:") && param.length() > "/clang:".length()) {
          rawArgs.add(param.substring("/clang:".length()));
          return false;
        }

        return true;
      }
    });
  }

  /**
   * Removes options clangd should not see. -include-pch is dropped together with its file
   * argument. The listed module, ABI and -fconcepts options are dropped alone. The first "-arch"
   * and its value are kept, and every later "-arch" pair is dropped, so "-arch x86_64 -arch arm64"
   * keeps only "-arch x86_64".
   */
  @NotNull
  private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
      boolean skipNext = false;
      boolean hasArchArg = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipNext) {
          skipNext = false;
          return false;
        }
        if (parameter.equals("-include-pch")) {
          skipNext = true;
          return false;
        }
        if (parameter.equals("-fconcepts")) {
          return false;
        }
        if (parameter.equals("-fmodules-ts")) {
          return false;
        }
        if (parameter.equals("-fbuiltin-module-map")) {
          return false;
        }
        if (parameter.startsWith("-fprebuilt-module-path=")) {
          return false;
        }
        if (parameter.startsWith("-mabi=")) {
          return false;
        }
        if (parameter.startsWith("-mfloat-gprs=")) {
          return false;
        }

        if (parameter.equals("-arch")) {
          if (hasArchArg) {
            skipNext = true;
            return false;
          }
          else {
            hasArchArg = true;
            return true;
          }
        }

        return true;
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  /**
   * Adds -fsized-deallocation only when the feature standard is known and supports C++14, and only
   * if it is not already present; otherwise the original switches object is returned.
   */
  @NotNull
  private static CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches,
                                                           @NotNull OCCompilerSettings compilerSettings) {
    final OCLanguageStandard featureStd =
      (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    if (featureStd == null || !featureStd.supports(OCLanguageStandard.CPP14)) {
      return compilerSwitches;
    }

    List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (switchesList.contains("-fsized-deallocation")) {
      return compilerSwitches;
    }

    final List<String> updatedFlags = new ArrayList<>(switchesList);
    updatedFlags.add("-fsized-deallocation");

    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * clang tool cannot operate with native msvc arguments, so we weed those out
   */
  @NotNull
  private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                     @NotNull CidrCompilerSwitches compilerSwitches) {
    // Only for MSVC and clang-cl kinds. "/D FOO" becomes "-D" "FOO", and "/DFOO" becomes "-DFOO".
    // "/FI x" becomes "-include" "x". "/std:c++17" and "-std:c++17" become "-std=c++17".
    // Runtime-library options, any other "/" option, "@" response files, MSVC warning numbers and
    // -bigobj are dropped. Each argument is trimmed, and an empty result gives
    // CidrCompilerSwitches.EMPTY.
    if (ccInfo.getCompilerKind() == MSVCCompilerKind.INSTANCE || ccInfo.getCompilerKind() == ClangClCompilerKind.INSTANCE) {
      List<String> filtered = new ArrayList<>();
      List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
      boolean addNext = false;
      for (String aSwitch : switches) {
        String parameter = aSwitch.trim();
        // The argument after a split "/D" or "/FI" is kept verbatim, even if it starts with "/".
        if (addNext) {
          filtered.add(parameter);
          addNext = false;
          continue;
        }
        if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
          addNext = true;
          continue;
        }
        if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
          continue;
        }
        // The exact-match form is checked before the glued form; fixGluedParameter rejects an
        // argument equal to its prefix, so the two never overlap.
        if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
          addNext = true;
          continue;
        }

        if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
          continue;
        }

        // language standard options are translated to clang form
        if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
          // Both the slash and the dash spelling of the MSVC standard option are translated.
          continue;
        }
        if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
          continue;
        }

        // runtime library options are dropped
        if (isMsvcParam(parameter, "MT")) {
          // isMsvcParam ignores case and accepts either leading "/" or "-", so "-md" is dropped
          // like "/MD".
          continue;
        }
        if (isMsvcParam(parameter, "MTd")) {
          continue;
        }
        if (isMsvcParam(parameter, "MD")) {
          continue;
        }
        if (isMsvcParam(parameter, "MDd")) {
          continue;
        }

        if (parameter.startsWith("/")) {
          continue;
        }

        // Each of the remaining checks drops the argument entirely, with no replacement.
        if (parameter.startsWith("@")) {
          // response files are dropped
          continue;
        }

        // MSVC warning options
        if (VS_WARNINGS.matcher(parameter).matches()) {
          continue;
        }
        if (parameter.equalsIgnoreCase("-bigobj")) {
          continue;
        }
        filtered.add(parameter);
      }
      return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
    }
    else {
      return compilerSwitches;
    }
  }

  /**
   * Returns true and adds the rewritten argument only when something follows the prefix. For
   * example, with "/D" to "-D", "/DX=1" adds "-DX=1", while "/D" alone returns false.
   */
  private static boolean fixGluedParameter(@NotNull String parameter, @NotNull List<String> filtered,
                                           @NotNull String from, @NotNull String to) {
    if (!parameter.startsWith(from)) {
      return false;
    }
    if (parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    return false;
  }

  /**
   * Matches only the bare option; the caller then sets addNext so the following argument is copied
   * unchanged.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter, @NotNull List<String> filtered,
                                                  @NotNull String from, @NotNull String to) {
    if (!parameter.equals(from)) {
      return false;
    }
    filtered.add(to);
    return true;
  }

  /**
   * Case-insensitive match of "/name" or "-name" for the whole argument.
   */
  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
  }

  /**
   * When any header search path contains "QtCore", it adds the macros parent directory and its
   * QtCore subdirectory as -I paths, once each.
   */
  private static void addQobjectDefsDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder compilerOptions) {
    boolean hasQtCore = false;
    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (path.getPath().contains(QT_CORE)) {
        hasQtCore = true;
        break;
      }
    }
    if (hasQtCore) {
      compilerOptions.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath());
      compilerOptions.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath() + "/" + QT_CORE);
    }
  }

  /**
   * The root file's parent directory is added as a quote include path, and every header path is
   * added without the -Xclang prefix.
   */
  @SuppressWarnings("deprecation")
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder compilerOptions) {
    addIncludeDirectories(info, compilerOptions, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Adds the parent directory first, only when it is an existing directory, as a quote include.
   * Then it adds every header search path, each preceded by "-Xclang" when restrictToClang is set.
   * Last come the implicit includes as force-includes, in settings order.
   */
  public static void addIncludeDirectories(@NotNull CLionCompilationInfo info,
                                           @NotNull CidrSwitchBuilder compilerOptions,
                                           @Nullable VirtualFile parentDirectory,
                                           boolean restrictToClang) {
    ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(compilerOptions);
    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (restrictToClang) {
        // each header search path is prefixed with -Xclang
        clangSwitchBuilder.withSwitch("-Xclang");
      }

      clangSwitchBuilder.withHeaderSearchPath(path);
    }

    for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
      clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
    }
  }

  /**
   * @return a pair file:customUsed
   */
  @NotNull
  public static Pair<File, Boolean> getClangdPath() {
    // The custom path from CLANGD_PATH wins and sets the flag to true; otherwise the bundled
    // clangd, with ".exe" on Windows, is returned with false.
    @Nullable File clangdPath;
    boolean customClangd = true;
    clangdPath = getCustomClangdPath();
    if (clangdPath == null) {
      customClangd = false;
      clangdPath = getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
    }
    return Pair.create(clangdPath, customClangd);
  }

  /**
   * The JVM system property is checked before the environment variable of the same name; neither
   * checks that the file exists.
   */
  @Nullable
  private static File getCustomClangdPath() {
    String path = System.getProperty(CLANGD_PATH);
    if (path != null) {
      return new File(path);
    }
    path = System.getenv(CLANGD_PATH);
    if (path != null) {
      return new File(path);
    }
    return null;
  }

  /**
   * Resolves a tool under the bundled "cidr-lang/bin" clang directory for the current platform;
   * the returned file may not exist.
   */
  @NotNull
  public static File getBuiltinClangToolPath(@NonNls @NotNull String toolName) {
    return CidrPathManager.getBinPath(ClangUtils.class, "cidr-lang/bin", "clang/" + CidrPathManager.getPlatformRelativePath(toolName), null)
      .toFile();
  }

  /**
   * Blocks until the bundled clangd's version has been read, then takes group 3 of
   * VERSION_PATTERN. For "clangd version V (A B R based on LLVM L revision)" the revision is R. On
   * failure or no match the cache stays empty, the result is just the base path, and the next call
   * tries again.
   */
  public static String getWslClangdDirPath() {
    if (clangdRevision.get().isEmpty()) {
      // Let's calculate the custom path, based on the dev revision
      try {
        getClangToolVersionAsync("clangd", getBuiltinClangToolPath("clangd").getPath(), new AbstractProgressIndicatorBase()).thenAccept(
          output -> {
            Matcher matcher = StringUtil.isNotEmpty(output) ? ClangUtils.VERSION_PATTERN.matcher(output) : null;
            if (matcher != null && matcher.matches()) {
              clangdRevision.set(matcher.group(3));
            }
          }).get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }
    return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
  }

  /**
   * Prefers the bundled "include" directory when it exists and falls back to "cuda_includes". In
   * WSL mode both are taken from the copied WSL directory and converted back through the
   * converter.
   */
  @NotNull
  @NonNls
  public static String getClangCudaHeaderDir(@NotNull final ClangUrlConverter converter) {
    File includeDir = getBuiltinClangToolPath("include");
    File cudaIncludesDir = getBuiltinClangToolPath("cuda_includes");
    boolean isWSL = converter.isWslMode();
    if (includeDir.exists()) {
      return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/include") : includeDir.getAbsolutePath();
    }
    return isWSL ? converter.fromWslPath(getWslClangdDirPath() + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
  }

  /**
   * Unlike the CUDA variant, this does not check that the directory exists, and the WSL path is
   * returned unconverted.
   */
  @NotNull
  @NonNls
  public static String getClangHeaderDir(final boolean isWSL) {
    return isWSL ? getWslClangdDirPath() + "/include" : getBuiltinClangToolPath("include").getAbsolutePath();
  }

  /**
   * Any argument starting with "-W" counts, including "-Wno-" forms and "-Wl," style options.
   */
  private static boolean isWarningOption(@NotNull @NonNls String option) {
    return option.startsWith("-W");
  }

  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  /**
   * Strips "-W" or "-Wno-": "-Wunused" and "-Wno-unused" both give "unused". The assertion
   * requires a "-W" argument.
   */
  @NotNull
  @NlsSafe
  private static String getWarningName(@NotNull @NlsSafe String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption)
           ? warningOption.substring("-W".length())
           : warningOption.substring("-Wno-".length());
  }

  /**
   * Inverse of getWarningName for enabled warnings: "unused" gives "-Wunused"; the argument must
   * not already start with "-W".
   */
  @NotNull
  @NlsSafe
  private static String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  @NotNull
  @NlsSafe
  private static String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  /**
   * The message supplier runs only when the warn level is enabled. A null message or any Throwable
   * from the supplier logs nothing.
   */
  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        final String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      }
      catch (Throwable e) {
        // ignore
      }
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(msg);
    }
  }

  public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(ex);
    }
  }

  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Trace-level messages are written through logger.info, and only when the clangd debug level is
   * trace or higher.
   */
  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        final String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      }
      catch (Throwable e) {
        // ignore
      }
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * In unit-test mode only the forced value counts, so it is false until forceClangdOn. Elsewhere
   * a forced value wins over settings, and missing settings give false.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return getKey(CLANGD_ON, project);
    }

    if (hasKey(CLANGD_ON, project)) {
      return getKey(CLANGD_ON, project);
    }

    final var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn();
  }

  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  /**
   * Clears the override so isClangdOn falls back to ClangdSettings again.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON, null);
  }

  /**
   * Same resolution order as isClangdOn: test mode reads only the override, otherwise the override
   * wins over settings.
   */
  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return getKey(CLANGD_INDEXER_ON, project);
    }

    if (hasKey(CLANGD_INDEXER_ON, project)) {
      return getKey(CLANGD_INDEXER_ON, project);
    }

    final var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isIndexerOn();
  }

  public static void forceClangdIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, true);
  }

  public static void forceClangdIndexerOff(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, false);
  }

  public static void nonForceClangdIndexer(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, null);
  }

  /**
   * A forced value wins. Otherwise both clangd and clang-tidy-via-clangd must be on in settings;
   * the forced CLANGD_ON key is not consulted here.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) {
      return getKey(CLANGD_CLANG_TIDY_ON, project);
    }
    var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  /**
   * True only when some override, on or off, is stored; a null project gives false.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, true);
  }

  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, false);
  }

  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(CLANGD_SHOW_ERRORS_ON, null);
  }

  /**
   * A forced value wins; otherwise the settings decide, and missing settings give false.
   */
  public static boolean isClangdShowErrors(@NotNull Project project) {
    if (hasKey(CLANGD_SHOW_ERRORS_ON, project)) {
      return getKey(CLANGD_SHOW_ERRORS_ON, project);
    }
    var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdShowErrors();
  }

  public static void forceClangdNavigationOn(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, true);
  }

  public static void forceClangdNavigationOff(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, false);
  }

  public static void stopForcingClangdNavigation(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, null);
  }

  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) {
      return getKey(CLANGD_NAVIGATION_ON, project);
    }

    var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * Reads CLANGD_PARAMETER_INFO_ON; no setter for that key is defined here.
   */
  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
      return getKey(CLANGD_PARAMETER_INFO_ON, project);
    }

    var settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * True when any value, true or false, is stored; a null project gives false.
   */
  private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      var forced = project.getUserData(projectKey);
      return forced != null;
    }
    return false;
  }

  /**
   * Returns the stored value, or false when the project is null or nothing is stored.
   */
  private static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
    if (project != null) {
      var forced = project.getUserData(projectKey);
      if (forced != null) {
        return forced;
      }
    }
    return false;
  }

  /**
   * Waits in a way that respects cancellation, then calls the supplier on the calling thread. A
   * null supplier gives null.
   */
  @Nullable
  public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    final Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * Counts as a server-side problem: any JsonRpcException cause, or a ResponseErrorException whose
   * message is exactly "invalid AST" or starts with "Request cancelled".
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof JsonRpcException ||
           ex.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", ex.getCause().getMessage()) ||
           ex.getCause() instanceof ResponseErrorException &&
           ex.getCause().getMessage() != null && ex.getCause().getMessage().startsWith("Request cancelled");
  }

  /**
   * Server problems are logged once as warnings. A TimeoutException cause is logged as a warning
   * on each occurrence. Anything else is logged as an error.
   */
  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, message, ex);
    }
    else if (ex.getCause() instanceof TimeoutException) {
      logger.warn(message, ex);
    }
    else {
      logger.error(message, ex);
    }
  }

  /**
   * Swallows server problems after logging them once and rethrows every other ExecutionException
   * unchanged.
   */
  public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
    }
    else {
      throw ex;
    }
  }

  /**
   * Its message tells tests to call forceClangdOn; isClangdAllowed is false in unit tests until
   * they do.
   */
  public static class NotAllowedException extends RuntimeException {
    public NotAllowedException() {
      super("Call 'forceClangdOn()' in your test");
    }
  }

  /**
   * ThisWithPath: the path is glued to the option. NextWithPath: the path is the next argument.
   * NotAPathOpt: no path at all.
   */
  public enum PathOptType {
    ThisWithPath,
    NextWithPath,
    NotAPathOpt
  }


  /**
   * Inside the distribution the tools live in WSL_CLANGD_DIR_BASE_PATH plus the revision, for
   * example "/tmp/clangd" followed by the revision token. The parent is listed when older copies
   * are removed.
   */
  private static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
  private static final String WSL_CLANGD_DIR_BASE_PATH = "/tmp/clangd";

  /**
   * Project overrides for the target triple parts; when set, detection from defines is skipped.
   */
  @NlsSafe
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");

  @NlsSafe
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");

  @NlsSafe
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

  /**
   * Override for the fallback standard used only when neither compiler features nor switches name
   * one.
   */
  public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");

  public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

  /**
   * DOTALL lets the final group swallow any trailing lines of the version output, so a multi-line
   * output still matches.
   */
  public static final Pattern VERSION_PATTERN =
    Pattern.compile("clangd version (.*) \\((.*) (.*) based on LLVM (.*) revision\\)(.*)", Pattern.DOTALL);

  @NonNls public static final String QT_CORE = "QtCore";
  @NotNull public static final String CLANG_UNUSED_INCLUDE_DIAG_ID = "clion_unused_include";
  /**
   * Used both as the system property name and as the environment variable name in
   * getCustomClangdPath.
   */
  @NlsSafe @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";

  /**
   * Host-side prefix for WSL file paths, followed by the distribution id; compared against
   * forward-slash paths.
   */
  @NlsSafe @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  @NlsSafe @NonNls public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";

  /**
   * Does nothing when the revision directory already exists under "//wsl$/<id>". Otherwise it
   * deletes every entry in the WSL /tmp whose path starts with the clangd base path, copies the
   * bundled WSL tools for the host CPU and marks them executable.
   */
  public static void prepareClangBinariesInsideWSL(@NotNull String wslMsId) {
    final String tmpWslClangdPath = SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + getWslClangdDirPath();
    final boolean needToCopy = !FileUtil.exists(tmpWslClangdPath);
    if (needToCopy) {
      // delete previous versions if any
      final File root = new File(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_PARENT_PATH);
      // The prefix is compared in host form because listFiles returns paths with the host
      // separator; a null listing skips the cleanup.
      final File[] dirs = root.listFiles();
      if (dirs != null) {
        final String clangdDirPrefix = FileUtil.toSystemDependentName(SYSTEM_INDEPENDENT_UNC_PREFIX + wslMsId + WSL_CLANGD_DIR_BASE_PATH);
        for (File dir : dirs) {
          if (dir.getPath().startsWith(clangdDirPrefix)) {
            FileUtil.delete(dir);
          }
        }
      }

      // Climbs three directories up from the bundled clangd binary to reach the directory that
      // holds the "wsl" tool copies.
      final File clangdParentDir = ClangUtils.getBuiltinClangToolPath("clangd").getParentFile().getParentFile().getParentFile();
      try {
        FileUtil.copyDirContent(new File(clangdParentDir, "wsl/" + (CpuArch.isArm64() ? "aarch64" : "x64")), new File(tmpWslClangdPath));
        makeClangToolsExecutableInsideWSL(wslMsId);
      }
      catch (IOException | com.intellij.execution.ExecutionException e) {
        // Copy and chmod failures are logged and not rethrown; a partial copy is removed, so the
        // next run copies again.
        LOG.warn(e);
        // A failed copy or chmod removes the target directory, so the existence check fails and
        // the next call copies again.
        FileUtil.delete(new File(tmpWslClangdPath));
      }
    }
  }

  /**
   * Runs "chmod +x" with sudo for clangd, clazy-standalone and clang-tidy in the WSL directory;
   * the first failure throws and stops the loop.
   */
  public static void makeClangToolsExecutableInsideWSL(@NotNull String wslMsId)
    throws com.intellij.execution.ExecutionException {
    final WSLDistribution wslDistribution = WslDistributionManager.getInstance().getOrCreateDistributionByMsId(wslMsId);
    WSLCommandLineOptions wslOptions = new WSLCommandLineOptions();
    wslOptions.setSudo(true);
    for (String executable : List.of("clangd", "clazy-standalone", "clang-tidy")) {
      wslDistribution.executeOnWsl(List.of("chmod", "+x", getWslClangdDirPath() + "/" + executable), wslOptions, 5000, null);
    }
  }

  /**
   * Returns a future completed with null after the given number of seconds.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
    return timeoutAfter(timeoutInSeconds, null);
  }

  public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
    return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
  }

  /**
   * Nothing cancels the scheduled task; if the future is already done by then, complete is
   * ignored. It is meant for racing against a real result, for example through tie.
   */
  public static <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
    return result;
  }

  /**
   * Links both directions, so whichever future finishes first, normally or exceptionally,
   * completes the other with the same outcome.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Copies the outcome only while the target is still open, so a completed target keeps its first
   * result.
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    from.whenComplete((res, ex) -> {
      if (!to.isDone()) {
        if (ex != null) {
          to.completeExceptionally(ex);
        }
        else {
          to.complete(res);
        }
      }
    });
  }

  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
    return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
  }

  /**
   * Like timeoutAfter, but the future fails with TimeoutException when the delay expires.
   */
  public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
    CompletableFuture<T> result = new CompletableFuture<>();
    ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
    return result;
  }

  /**
   * Runs "path --version" as a background task with the given indicator. The future gets the
   * trimmed stdout, null when the process cannot start, and fails with ProcessCanceledException
   * when cancelled.
   */
  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                   @NotNull String path,
                                                                   @NotNull ProgressIndicator indicator) {
    CompletableFuture<String> future = new CompletableFuture<>();
    Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
          final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
          ProgressManager.checkCanceled();
          future.complete(processOutput.trim());
        }
        catch (com.intellij.execution.ExecutionException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.complete(null);
        }
        catch (ProcessCanceledException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.completeExceptionally(e);
        }
      }
    };
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

  /**
   * Remembers the header extensions at subscription time. On each code style change it compares
   * the current string and, only when it differs, stores it and shuts down the clangd server if
   * one has started.
   */
  public static void subscribeToStyleChanges(@NotNull final ClangdLanguageServiceProvider provider,
                                             @NotNull final Project project) {
    final Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));

    CodeStyleSettingsManager.getInstance(project).subscribe(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull final CodeStyleSettingsChangeEvent event) {
        final String currentHeaderExtensions = getCurrentHeaderExtensions(project);
        if (!currentHeaderExtensions.equals(headerExtensions.get())) {
          headerExtensions.set(currentHeaderExtensions);

          final ClangLanguageService service = provider.getIfStarted();
          if (service != null) {
            service.shutDownServer();
          }
        }
      }
    });
  }

  /**
   * Concatenates each header extension followed by ';', for example "h;hpp;". The string serves
   * only for change comparison.
   */
  public static String getCurrentHeaderExtensions(@NotNull final Project project) {
    final List<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    final StringBuilder headerExtBuilder = new StringBuilder();

    for (final FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }

    return headerExtBuilder.toString();
  }

  /**
   * Builds the clang-tidy JSON, for example
   * {"Checks":"-*,modernize-*","CheckOptions":[{"key":"k","value":"v"}]}, with options kept in
   * list order; an empty list gives an empty array.
   */
  @NotNull
  public static @NlsSafe String getClangTidyConfig(
    @NlsSafe @NotNull final String checks, @NotNull final List<ClangTidyCheckOption> checkOptions) {
    final JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);

    final JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }
    rootObject.add("CheckOptions", checkOptionsObject);

    return rootObject.toString();
  }

  @NotNull
  private static JsonElement toJsonObject(@NotNull final ClangTidyCheckOption check) {
    final JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());
    return jsonObject;
  }

  /**
   * opt is the matched option or prefix. For NotAPathOpt it is the whole argument, and the "-I-"
   * case reports "-I-".
   */
  public static final class PathOptInfo {
    @NotNull public final PathOptType type;
    @NlsSafe @NotNull public final String opt;

    public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  /**
   * A null document counts as having no preamble.
   */
  public static int skipPreamble(@Nullable Document document) {
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Skips leading directives, comments and newlines, and stops at the first other character. It
   * returns the number of newlines before that point. For "#include <a>\n// c\nint x;" it stops at
   * "int" and returns 2. Whitespace is skipped only after a bare newline, so a leading space ends
   * the scan.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) {
      return 0;
    }

    int i = 0;
    while (i < sequence.length()) {
      char chr = sequence.charAt(i);
      if (chr == '#') {
        i = skipDirective(sequence, i);
      }
      else {
        int nextI;
        if ((nextI = skipBlockComment(sequence, i)) != i) {
          i = nextI;
        }
        else if ((nextI = skipLineComment(sequence, i)) != i) {
          i = nextI;
        }
        else if (chr == '\n') {
          i = nextSignificantChar(sequence, i + 1);
        }
        else {
          break;
        }
      }
    }

    int lines = 0;
    for (int k = 0; k < i; k++) {
      if (sequence.charAt(k) == '\n') {
        lines++;
      }
    }
    return lines;
  }


  /**
   * Skips from "#" to just past the terminating newline. Comments and quoted literals are jumped
   * over, so a newline inside a block comment does not end the directive. A newline whose previous
   * non-blank character is a backslash continues the directive.
   */
  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    if (!startsWith(sequence, i, '#')) {
      return i;
    }

    i++;
    while (i < sequence.length()) {
      int nextI;
      if ((nextI = skipBlockComment(sequence, i)) != i) {
        i = nextI;
      }
      else if ((nextI = skipLineComment(sequence, i)) != i) {
        i = nextI;
      }
      else if ((nextI = skipCharLiteral(sequence, i)) != i) {
        i = nextI;
      }
      else if ((nextI = skipStringLiteral(sequence, i)) != i) {
        i = nextI;
      }
      else if (i < sequence.length() && sequence.charAt(i) == '\n') {
        // Searches backwards past spaces and tabs, so "#define A \\  " with trailing blanks still
        // continues to the next line.
        int prevIndex = prevSignificantChar(sequence, i - 1);
        if (sequence.charAt(prevIndex) != '\\') {
          return i + 1;
        }
        else {
          i = nextSignificantChar(sequence, i + 1);
        }
      }
      else {
        i = nextSignificantChar(sequence, i + 1);
      }
    }
    return i;
  }

  private static int skipBlockComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "/*")) {
      i += 2;
      while (i < sequence.length()) {
        if (StringUtil.startsWith(sequence, i, "*/")) {
          return i + 2;
        }
        i++;
      }
    }
    return i;
  }

  /**
   * Returns the index just past the ending newline. Because skipUntil honours backslashes, a
   * comment ending in a backslash continues onto the next line.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    return i;
  }

  /**
   * From the opening quote to just past the closing one, with backslash escapes; the char-literal
   * variant below works the same way with single quotes.
   */
  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    return startsWith(sequence, i, '\"') ? skipUntil(sequence, i + 1, '\"') : i;
  }

  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    return startsWith(sequence, i, '\'') ? skipUntil(sequence, i + 1, '\'') : i;
  }

  /**
   * Skips spaces, tabs and other whitespace but stops on '\n', which the callers treat as a line
   * end.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') {
        return i;
      }
      else {
        i++;
      }
    }
    return i;
  }

  /**
   * Mirror of nextSignificantChar going backwards; it stops at index 0 without moving past it.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      char c = sequence.charAt(i);
      if (!Character.isWhitespace(c) || c == '\n') {
        return i;
      }
      else {
        i--;
      }
    }
    return i;
  }

  /**
   * Returns the index just past the first unescaped targetChar, or the text length if none. A
   * backslash escapes the next significant character, since whitespace between them is skipped.
   */
  private static int skipUntil(@NotNull CharSequence sequence, int i, char targetChar) {
    boolean escaped = false;
    while (i < sequence.length()) {
      final char c = sequence.charAt(i);
      if (escaped) {
        escaped = false;
      }
      else {
        if (c == '\\') {
          escaped = true;
        }
        else if (c == targetChar) {
          return i + 1;
        }
      }
      i = nextSignificantChar(sequence, i + 1);
    }
    return i;
  }

  /**
   * Bounds-checked single-character test; false at or past the end.
   */
  private static boolean startsWith(@NotNull CharSequence seq, int startIndex, char chr) {
    return startIndex < seq.length() && seq.charAt(startIndex) == chr;
  }

  /**
   * The offset must sit on an identifier character. It walks left to the start of the run and
   * skips leading digits up to the offset, so in "x 9ab" at offset 3 the range is [3, 5). It
   * returns null when only digits precede the offset, as in "42" at offset 1.
   */
  @Nullable
  public static TextRange findIdentifierRange(@NotNull final CharSequence text, final int offset) {
    TextRange res = null;
    if (offset >= 0 && offset < text.length() && isCppIdentifierPart(text.charAt(offset))) {
      int curOffset = offset;
      while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) {
        curOffset--;
      }
      curOffset++;

      while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) {
        curOffset++;
      }
      if (isCppIdentifierStart(text.charAt(curOffset))) {
        final int startRange = curOffset;

        curOffset = offset;
        while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) {
          curOffset++;
        }
        final int endRange = curOffset;

        res = new TextRange(startRange, endRange);
      }
    }
    return res;
  }

  /**
   * Unicode letters and digits count, not only ASCII.
   */
  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * Used after the leading digits are skipped, so an identifier never starts with a digit.
   */
  private static boolean isCppIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_';
  }
}
