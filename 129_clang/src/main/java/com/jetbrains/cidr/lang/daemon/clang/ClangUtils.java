/*
 * Builds the clangd compile command for one file from its resolve configuration, and collects
 * related clangd helpers. getCompilationCommand wraps a ResolveInfo, and createCompilationCommand
 * runs the switch chain in addCompilerSwitches and adds include directories and a cached defines
 * text. getCompilationCommand then prepends driver switches, converts path values for WSL and
 * appends module switches and the entry file, unless a user command registered by putCustomCommand
 * replaces all of it. Project user-data keys force clangd features on or off ahead of
 * ClangdSettings. Static state shared by all projects is the clangd revision that names the WSL
 * copy directory, the defines cache and the WSL copy flag.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.PredefinedVariables;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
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
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner;
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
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
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;

public final class ClangUtils {
  /**
   * getCustomClangdPath looks this name up first as a JVM system property and then as an
   * environment variable. Either one makes getClangdPath report the clangd as custom.
   */
  @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";
  @NonNls public static final String QT_CORE = "QtCore";
  /**
   * Forward-slash UNC prefixes for WSL shares. getSystemIndependentUNCPrefix picks the localhost
   * form on Windows 11 or newer and this one otherwise, while startsWithAnyUNCPrefix and
   * pathWithoutUNCPrefix accept both.
   */
  @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  @NonNls public static final String SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX = "//wsl.localhost/";
  @NonNls public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";
  @NonNls public static final String CLION_CUSTOM_CDB_NAME = "clion_compile_commands.json";
  /**
   * getWslClangdDirPath stores group 3 as the revision. Group 2 is greedy, so group 3 is the last
   * space-separated token before ' based on LLVM': for 'clangd version 1.0 (repo abc based on LLVM
   * 1.0 revision)' it is 'abc'. DOTALL lets the trailing .* take further output lines, so
   * matches() also succeeds on multi-line output.
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("clangd version ([\\d.]+)(?:git|svn)?(?: \\((.*) (.*) based on LLVM (.*) revision\\))?.*", Pattern.DOTALL);
  public static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
  /**
   * getWslClangdDirPath appends the revision directly, with no separator. Revision 'abc' gives
   * '/tmp/clangdabc', and an empty revision leaves plain '/tmp/clangd'.
   */
  public static final String WSL_CLANGD_DIR_BASE_PATH = WSL_CLANGD_DIR_PARENT_PATH + "/clangd";
  /**
   * Per-project overrides for the parts of the target triple. When one is set, detectArchitecture,
   * detectOS or detectEnvironment returns the stored value instead of reading the define list.
   */
  public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");
  /**
   * Per-project fallback standards. getFallbackLanguageStandard reads them only when neither the
   * compiler features nor the switches name a standard; when they are absent, the latest C or C++
   * standard is used.
   */
  public static final Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");
  public static final Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

  @NotNull
  private static final AtomicReference<String> clangdRevision = new AtomicReference<>("");

  @NotNull
  public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * Outside unit tests, project trust is the only test. In unit test mode a project is allowed
   * only when CLANGD_ON holds TRUE, so forceClangdOff and an unset key both make isClangdOn return
   * false.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      return TrustedProjects.isProjectTrusted(project);
    }
    return project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * Substring checks anywhere in a define line, so ' __has_include' also matches
   * '__has_include_next' lines. filterPPDefines removes the matching lines before the list reaches
   * target detection and the defines text.
   */
  private static boolean isBlacklistedPPDefine(@NotNull String macro) {
    return macro.contains(" __has_include")
           || macro.contains(" __has_cpp_attribute")
           || macro.contains("__BFLT16_DIG__");
  }

  @NotNull
  @Unmodifiable
  private static List<String> filterPPDefines(@NotNull List<String> defines) {
    return ContainerUtil.filter(defines, d -> !isBlacklistedPPDefine(d));
  }

  /**
   * Splits on single spaces and groups the text between double quotes into one argument, without
   * the quotes; there is no escape handling and tabs do not separate arguments. For 'a "b c" d',
   * the space at index 1 yields 'a', the quote at 2 opens a group that the quote at 6 closes to
   * yield 'b c', and the tail yields 'd'. Quoted text is added even when empty, so '""' gives one
   * empty argument.
   */
  @NotNull
  public static List<String> splitCommandLine(@NotNull String commandLine) {
    List<String> args = new ArrayList<>();
    int cur = 0;
    boolean inQuotes = false;
    for (int i = 0; i < commandLine.length(); i++) {
      if (inQuotes) {
        if (commandLine.charAt(i) == '"') {
          args.add(commandLine.substring(cur, i));
          cur = i + 1;
          inQuotes = false;
        }
      }
      else {
        if (commandLine.charAt(i) == '"') {
          // Text glued before an opening quote, as in 'a"b c"', becomes its own argument 'a' and
          // is not joined to the quoted part.
          String before = commandLine.substring(cur, i);
          if (!StringUtil.isEmptyOrSpaces(before)) {
            args.add(before);
          }
          cur = i + 1;
          inQuotes = true;
        }
        else if (commandLine.charAt(i) == ' ') {
          String newArg = commandLine.substring(cur, i);
          if (!StringUtil.isEmptyOrSpaces(newArg)) {
            args.add(newArg);
          }
          cur = i + 1;
        }
      }
    }
    // Flushes the last argument, which has no space after it. An unclosed quote also ends up here,
    // so the rest of the line becomes one argument if it is not blank.
    if (cur < commandLine.length()) {
      String newArg = commandLine.substring(cur);
      if (!StringUtil.isEmptyOrSpaces(newArg)) {
        args.add(newArg);
      }
    }
    return args;
  }

  /**
   * Returns null only for a null resolveInfo, and getCompilationCommand reports that as a failed
   * command. An absent compiler kind, executable or working directory gets a placeholder:
   * UnknownCompilerKind, a file named 'unknown', or an empty-path file that getAbsolutePath
   * resolves to the current directory. Later steps therefore never check these for null.
   */
  @Nullable
  private static CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo == null) {
      return null;
    }
    OCResolveConfiguration configuration = resolveInfo.configuration;
    VirtualFile root = resolveInfo.root;
    OCLanguageKind languageKind = resolveInfo.languageKind;
    OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);
    OCCompilerKind compilerKind = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
    File compilerExecutable = compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
    File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
    List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
    return new CLionCompilationInfo(
      project,
      configuration,
      compilerSettings,
      compilerKind,
      compilerExecutable,
      compilerWorkingDir,
      root,
      headerPaths,
      languageKind,
      resolveInfo.guessed
    );
  }

  /**
   * Prefers the C++ settings, then C, then the first language that has any paths, in the order
   * getAllCompilerSettings yields them. Returns an empty list when no language has any.
   */
  @NotNull
  private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
    List<HeadersSearchPath> headersSearchPaths;

    headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) return headersSearchPaths;

    headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) return headersSearchPaths;

    headersSearchPaths = config.getAllCompilerSettings()
      .map(it -> it.getHeadersSearchPaths())
      .filter(it -> !it.isEmpty())
      .findFirst()
      .orElse(Collections.emptyList());
    return headersSearchPaths;
  }

  /**
   * Asks the workspace for the preselected or a suitable configuration; the first element of the
   * pair is null when there is none.
   */
  @Nullable
  private static OCResolveConfiguration getAnyResolveConfiguration(@NotNull Project project) {
    @NotNull List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();

    return OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
  }

  /**
   * Null means the project has no usable configuration, while an empty list means a configuration
   * exists but lists no header paths.
   */
  @Nullable
  public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
    OCResolveConfiguration config = getAnyResolveConfiguration(project);
    return config != null ? findHeadersSearchPaths(config) : null;
  }

  @VisibleForTesting
  @NotNull
  public static PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }

  /**
   * '-I-' is handled first because the '-I' prefix would otherwise claim it. Exact names in
   * ourPathOpts win over prefixes, so '-include' and '-isysroot' are NextWithPath. Prefixes are
   * tried in array order and the first match wins: '-Ifoo' gives ThisWithPath with opt '-I', and a
   * bare '-I' gives NextWithPath. Prefix matching also classifies '-include-pch' as ThisWithPath
   * under '-include', which filterOutSearchPaths guards against.
   */
  @NotNull
  public static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    if (option.equals("-I-")) {
      return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    }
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
   * Options whose path is always the following argument.
   */
  @NonNls
  private static final String[] ourPathOpts = new String[]{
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
   * Options whose path is either glued on or, when the option equals the prefix exactly, comes in
   * the next argument. Order matters, because getPathOptInfo stops at the first prefix that
   * matches.
   */
  @NonNls
  private static final String[] ourPrefixPathOpts = new String[]{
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

    "-fmodule-map-file=",
    "-fcpp20-module-map-file=",
    "-fprebuilt-module-path="
  };

  /**
   * Copies original into transformed one element at a time and rewrites only path values: through
   * the converter's WSL path conversion in WSL mode, and into system-dependent separators
   * otherwise. nextIsPathOption carries the NextWithPath state to the following element, so for
   * ['-I', 'C:/inc'] on Windows the second element becomes 'C:\inc'. The '-std:' check applies
   * only to elements that are not path values.
   */
  private static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original, ClangUrlConverter converter) {
    boolean nextIsPathOption = false;
    for (String option : original) {
      if (nextIsPathOption) {
        if (converter.isWslMode()) {
          option = converter.fixWslPathWhenRequired(option);
        }
        else {
          option = FileUtil.toSystemDependentName(option);
        }
        nextIsPathOption = false;
      }
      else if (option.startsWith("-std:")) { // MSVC changes
        // Only the first colon is replaced, so '-std:c++17' becomes '-std=c++17', the form clang
        // expects.
        option = option.replaceFirst(":", "=");
      }
      else {
        PathOptInfo optInfo = getPathOptInfo(option);
        switch (optInfo.type) {
          case ThisWithPath:
            if (converter.isWslMode()) {
              // For glued options only the text after the matched prefix is converted, so
              // '-I/home/x' keeps '-I' and converts '/home/x'.
              option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
            }
            else {
              option = FileUtil.toSystemDependentName(option);
            }
            break;
          case NextWithPath:
            nextIsPathOption = true;
            break;
          default:
            break;
        }
      }
      transformed.add(option);
    }
  }

  public enum PathOptType {
    ThisWithPath, NextWithPath, NotAPathOpt
  }

  /**
   * Result of getPathOptInfo. opt is the matched table entry, or the whole option when type is
   * NotAPathOpt. addPreparedCompilerOptions uses its length to split a glued path off the option.
   */
  public static final class PathOptInfo {
    @NotNull
    public final PathOptType type;
    @NlsSafe
    @NotNull
    public final String opt;

    public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  /**
   * Intermediate result of createCompilationCommand. inputFile is the file being opened and
   * entryFile is the file clangd parses. preprocessorDefines is the text built by
   * preparePreprocessorDefines.
   */
  private static final class ClangCompilationCommand {
    @NotNull private final VirtualFile inputFile;
    @NotNull private final VirtualFile entryFile;
    @NotNull private final String workingDir;
    @NotNull private final String compilerExecutable;
    @NotNull private final List<String> compilerOptions;

    @Nullable private final String preprocessorDefines;

    ClangCompilationCommand(@NotNull VirtualFile inputFile,
                             @NotNull VirtualFile entryFile,
                             @NotNull String workingDir,
                             @NotNull String compilerExecutable,
                             @NotNull List<String> compilerOptions,
                             @Nullable String defines) {
      this.inputFile = inputFile;
      this.entryFile = entryFile;
      this.workingDir = workingDir;
      this.compilerExecutable = compilerExecutable;
      // Wraps the builder's list in an unmodifiable view, so code reading this holder cannot
      // change the options that getCompilationCommand later uses.
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      this.preprocessorDefines = defines;
    }
  }

  /**
   * Input to getCompilationCommand. The configuration and root file select the compiler settings
   * together with the language kind, and guessed lowers the trustworthiness of the resulting
   * command.
   */
  public static class ResolveInfo {
    @NotNull
    public final OCResolveConfiguration configuration;
    @NotNull
    public final VirtualFile root;
    @NotNull
    public final OCLanguageKind languageKind;

    public final boolean guessed;

    public ResolveInfo(@NotNull OCResolveConfiguration configuration, @NotNull VirtualFile root, @NotNull OCLanguageKind languageKind,
                       boolean guessed) {
      this.configuration = configuration;
      this.root = root;
      this.languageKind = languageKind;
      this.guessed = guessed;
    }
  }

  /**
   * Builds the clangd command for file. Returns null when resolveInfo is null or when building the
   * command throws IOException. Without a user-defined command the argument list is: driver, the
   * -nostd* switches, the IDE version macros, the prepared configuration switches, an -imacros
   * file, optional module switches, and then '--' with the entry file path. With a user-defined
   * command, that command is used verbatim. When an interner is given, strings are interned so
   * that files with the same options share instances.
   */
  @Nullable
  public static ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                               @NotNull Project project,
                                                               @NotNull VirtualFile file,
                                                               @NotNull @NonNls String pathToMacrosFile,
                                                               @NotNull Cpp20ModulesContext cpp20Paths,
                                                               @Nullable ResolveInfo resolveInfo,
                                                               @Nullable OCWorkspaceInterner interner) {
    CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath()); //NON-NLS
      }
      return null;
    }
    var trustworthiness = new Trustworthiness();
    // Guessed configurations get trust level 2. A user-defined command later resets trust to the
    // default, because its options are taken verbatim from the user.
    if (ccInfo.isGuessed()) trustworthiness = trustworthiness.with(2); // guessed

    // The effective compiler kind prefers the host compiler kind feature, so a CUDA configuration
    // with an MSVC host reads the MSVC predefines registry key. usePredefines also becomes part of
    // the defines cache key and is passed in the params sent to clangd.
    OCCompilerKind compKind = getCompilerKind(ccInfo);
    boolean usePredefines = (compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc")) ||
                            (compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines"));
    ClangCompilationCommand clangCommand;
    try {
      clangCommand = createCompilationCommand(converter, file, ccInfo, false, usePredefines);
    }
    catch (IOException ex) {
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    // The URI is that of the entry file, the configuration's root, and not of the opened file, so
    // a header is parsed through its root's command.
    String entryFileUri = converter.toUri(clangCommand.entryFile);
    ArrayList<String> compilerOptions = new ArrayList<>();

    // putCustomCommand registers commands keyed by the input file's path. A header without its own
    // entry falls back to the 'UseThisCommandToParseHeaders' entry.
    Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    boolean isHeader = ClangdBridge.isHeaderFile(project, clangCommand.inputFile);
    boolean isWsl = converter.isWslMode();

    List<String> userDefinedCommand = null;
    if (userCompilationCommands != null) {
      userDefinedCommand = userCompilationCommands.get(clangCommand.inputFile.getPath());
      if (userDefinedCommand == null && isHeader) userDefinedCommand = userCompilationCommands.get("UseThisCommandToParseHeaders");
    }

    if (userDefinedCommand == null) {
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      // These switches keep clang from adding its implicit standard include directories and
      // libraries. Only the configured header search paths, which addIncludeDirectories adds, are
      // then searched.
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nocudalib");
      compilerOptions.add("-nostdlibinc");

      // -ibuiltininc brings clang's builtin header directory back despite -nostdinc, but only when
      // the registry key is set.
      if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
        compilerOptions.add("-ibuiltininc");
      }

      compilerOptions.add("-ccc-no-implicit-pch-or-pth");

      // Each IDE variable v becomes '-D__v__=<version>L'. With v = 'X' and version number 123 the
      // switch is '-D__X__=123L'.
      List<String> ideMacros =
        ContainerUtil.map(PredefinedVariables.getIDEVariables(), v -> String.format("-D__%s__=%sL", v, PredefinedVariables.getVersionNumber()));
      compilerOptions.addAll(ideMacros);

      // Configuration switches come after the fixed driver switches and IDE macros, with their
      // path values converted for the current mode.
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);

      // When the converted path is empty, no -imacros switch is added.
      String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
      if (!macroFile.isEmpty()) compilerOptions.add("-imacros" + macroFile);

      // Module switches are added only when all three module paths are non-empty. Each map-file
      // switch and -fallow-pcm-with-compiler-errors is passed through -Xclang, while
      // -fprebuilt-module-path is added without -Xclang.
      if (!cpp20Paths.modulesCachePath.isEmpty() && !cpp20Paths.moduleMapPath.isEmpty() && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
        compilerOptions.add("-fmodules");
        compilerOptions.add("-fcxx-modules");
        compilerOptions.add("-fno-implicit-module-maps");
        compilerOptions.add("-fno-builtin-module-map");

        String moduleCachePath = converter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
        compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);
        compilerOptions.add("-Xclang");
        String moduleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
        compilerOptions.add("-fmodule-map-file=" + moduleMapPath);
        compilerOptions.add("-Xclang");
        String cpp20ModuleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
        compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);
        compilerOptions.add("-Xclang");
        compilerOptions.add("-fallow-pcm-with-compiler-errors");
      }

      // '--' ends option parsing, so the entry path after it is taken as the input file even if it
      // begins with a dash.
      compilerOptions.add("--");
      String path = URI.create(entryFileUri).getPath();
      if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
        path = path.substring(1); // getPath may return "/C:/...". For non-wsl mode, we need to remove the starting "/".
      }
      compilerOptions.add(path);
    }
    else { // If the command contains the entry file, we need to adjust the corresponding Uri for clangd
      // The user's list is used as it is. Only a last element that names a file existing on this
      // machine, checked with Files.exists, replaces the entry URI.
      compilerOptions.addAll(userDefinedCommand);
      if (!compilerOptions.isEmpty()) {
        String userEntryFile = compilerOptions.getLast();
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = converter.toUri(new File(userEntryFile), false);
        }
      }
      trustworthiness = new Trustworthiness();
    }

    // An empty defines text is sent as null.
    String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;
    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is sent as a URI built from its forward-slash form instead
    // of as a host path.
    if (isWsl) {
      workingDir = FileUtil.toSystemIndependentName(workingDir);
      workingDir = converter.toUri(new File(workingDir), false);
    }
    List<String> internedSwitches;
    // Interning keeps one instance per distinct switch across many commands. Without an interner,
    // the list is used directly.
    if (interner != null) {
      internedSwitches = new ArrayList<>(compilerOptions.size());
      compilerOptions.forEach(arg -> internedSwitches.add(interner.intern(arg)));
    }
    else internedSwitches = compilerOptions;
    String internedMacroDefinitions = (interner != null) ? interner.internNullable(macroDefinitions)  : macroDefinitions;
    // '/dev/null' is passed as the output argument of the compile command params.
    var compileCommandParams = new ClionCompileCommandParams(
      converter.toUri(clangCommand.inputFile),
      entryFileUri,
      workingDir, internedSwitches,
      "/dev/null",
      usePredefines
    );
    return new ClangdCompilationCommand(compileCommandParams, internedMacroDefinitions, trustworthiness);
  }

  /**
   * A plain prefix test on the diagnostic message.
   */
  public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag) {
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  /**
   * Assembles switches in a fixed order: translated configuration switches, Qt helper include
   * directories, the quote include path and header search paths with forced includes, and then
   * -ferror-limit=0. A disposed project aborts with ProcessCanceledException. The defines text
   * comes from ppDefinesCache, so equal define lists with the same usePredefines value reuse one
   * string.
   */
  @NotNull
  private static ClangCompilationCommand createCompilationCommand(
    @NotNull ClangUrlConverter converter,
    @NotNull VirtualFile inputVirtualFile,
    @NotNull CLionCompilationInfo info,
    boolean useInputFileAsEntryFile,
    boolean usePredefines
  ) throws IOException {
    if (info.getProject().isDisposed()) {
      throw new ProcessCanceledException();
    }

    CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();

    VirtualFile rootVirtualFile = info.getRootVirtualFile();
    // getCompilationCommand passes false, so in that path the entry file is always the
    // configuration's root.
    VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;
    OCResolveConfiguration configuration = info.getConfiguration();
    OCLanguageKind languageKind = info.getLanguageKind();
    OCCompilerKind compiler = info.getCompilerKind();
    File compilerWorkingDir = info.getCompilerWorkingDir();
    // Defines are read from the root file's settings and filtered once. The same list drives the
    // driver choice, target detection and the defines text.
    List<String> preprocessorDefines = filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());
    String compilerExecutable;
    // For MSVC-like compilers the host driver is replaced by clang. "clang++" is chosen when a
    // define line defines "__cplusplus".
    if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
      if (ContainerUtil.exists(preprocessorDefines, define -> define.equals("__cplusplus") ||
                                                              define.equals("#define __cplusplus") ||
                                                              define.startsWith("#define __cplusplus "))) {
        compilerExecutable = "clang++";
      } else {
        compilerExecutable = "clang";
      }
    } else {
      // Other compiler kinds use the configured executable. When the settings gave none, the
      // 'unknown' placeholder is resolved against the current directory.
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }

    addCompilerSwitches(converter, info, preprocessorDefines, compilerOptions);
    addQobjectDefsDirectories(info, compilerOptions);
    addIncludeDirectories(info, compilerOptions);

    // -ferror-limit=0 removes clang's cap on the number of reported errors, so diagnostics are not
    // cut off.
    compilerOptions.addSingleRaw("-ferror-limit=0");

    String preparedDefines = ppDefinesCache.get(Pair.create(preprocessorDefines, usePredefines),
                                                key -> preparePreprocessorDefines(key.first, key.second));

    File workingDir = compilerWorkingDir;

    return new ClangCompilationCommand(
      inputVirtualFile,
      entryFile,
      workingDir.getAbsolutePath(),
      compilerExecutable,
      compilerOptions.getArgs(),
      preparedDefines
    );
  }

  /**
   * Runs the configuration switches through a chain of transforms, each returning a new
   * CidrCompilerSwitches, and then appends raw switches. For CUDA, host compiler flags from the
   * features replace the configured switches when present. -Xclang pairs and /clang: values are
   * taken out early and appended raw right after the transformed switches, so no later filter sees
   * them. User flags from ClangdSettings are added last.
   */
  private static void addCompilerSwitches(@NotNull ClangUrlConverter converter,
                                          @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull List<String> defines,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();

    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    if (ccInfo.getLanguageKind().isCuda()) {
      Map<OCCompilerFeatures.Type<?>, ?> features = compilerSettings.getCompilerFeatures();
      Object hostSwitches = features.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);
      if (hostSwitches instanceof CidrCompilerSwitches) {
        compilerSwitches = (CidrCompilerSwitches)hostSwitches;
      }
    }

    List<String> XClangArgs = new ArrayList<>();

    // Coroutine translation runs before the -Xclang extraction, so the '-Xclang -fcoroutines' pair
    // it adds is collected into XClangArgs along with the other -Xclang pairs.
    compilerSwitches = translateExperimentalCoroutines(compilerSwitches);
    compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);
    // Search path switches are dropped here because addIncludeDirectories adds header paths again
    // from the configuration.
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, defines, compilerSwitches);
    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches); // should be after addLanguageStandardIfNeeded
    // filterOutErroneousFlags also drops '-fconcepts' for kinds other than GCC, because
    // addGccConceptsIfNeeded removes it only for GCC.
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());

    switchBuilder.addAll(compilerSwitches);
    switchBuilder.addAllRaw(XClangArgs);

    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, defines, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, switchBuilder);
    addCudaPathIfNeeded(converter, ccInfo, switchBuilder);
    addCudaIncludeIfNeeded(converter, ccInfo, switchBuilder);
    addCudaSwitches(ccInfo, switchBuilder);

    // Uses the unfiltered defines from compilerSettings, while the other helpers receive the
    // filtered list.
    addGnuCVersionIfNeeded(compilerSettings.getPreprocessorDefines(), switchBuilder);
    addGccArmSveSupportIfNeeded(ccInfo, defines, switchBuilder);
    addNoDefineTargetOSMacros(switchBuilder);

    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  private static void addNoDefineTargetOSMacros(@NotNull CidrSwitchBuilder builder) {
    builder.addSingleRaw("-fno-define-target-os-macros");
  }

  /**
   * Translates experimental coroutines to the clang-specific format.
   */
  @NotNull
  private static CidrCompilerSwitches translateExperimentalCoroutines(@NotNull CidrCompilerSwitches compilerSwitches) {
    // Removes every GCC-style or MSVC-style coroutine switch and, if any was present, appends the
    // clang frontend pair once: ['-std=c++17', '/await'] becomes ['-std=c++17', '-Xclang',
    // '-fcoroutines']. When nothing matched, the original object is returned untouched.
    var compilerFlags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));

    var hadCoroutineFlag = ContainerUtil.removeAll(
      compilerFlags,
      "-fcoroutines",
      "-fcoroutines-ts",
      "/await",
      "/await:strict"
    );

    if (!hadCoroutineFlag) {
      return compilerSwitches;
    }

    compilerFlags.add("-Xclang");
    compilerFlags.add("-fcoroutines");

    return new CidrCompilerSwitches(compilerFlags);
  }

  /**
   * Sets `-std=c++20` instead of the given standard
   * if `-fconcepts` is defined explicitly with GCC.
   */
  @NotNull
  private static CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                             @NotNull CidrCompilerSwitches compilerSwitches) {
    // GCC only. ['-std=c++17', '-fconcepts'] becomes ['-std=c++20'] because the first -std= switch
    // is replaced, and ['-fconcepts'] alone becomes ['-std=c++20']. List.remove drops only the
    // first '-fconcepts' element.
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    var flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    var hasConceptsFlag = ContainerUtil.exists(flags, f -> f.equals("-fconcepts"));

    if (!hasConceptsFlag) {
      return compilerSwitches;
    }

    var cxxStandardIdx = ContainerUtil.indexOf(flags, f -> f.startsWith("-std="));

    if (cxxStandardIdx == -1) {
      flags.add("-std=c++20");
    } else {
      flags.set(cxxStandardIdx, "-std=c++20");
    }

    flags.remove("-fconcepts");

    return new CidrCompilerSwitches(flags);
  }

  /**
   * Reads the '#define NAME VALUE' lines for the three GNU version macros. With __GNUC__ 11 and
   * __GNUC_MINOR__ 2 the switch is '-fgnuc-version=11.2.0'. Absent minor or patch parts default to
   * 0, and without __GNUC__ nothing is added.
   */
  private static void addGnuCVersionIfNeeded(@NotNull List<String> defines, @NotNull CidrSwitchBuilder switchBuilder) {
    Map<String, String> versionMap = getGNUCVersions(defines);

    String majorVersion = versionMap.get("__GNUC__");
    if (majorVersion == null) return;

    String gnucVersion = "-fgnuc-version="
                         + majorVersion
                         + "."
                         + versionMap.getOrDefault("__GNUC_MINOR__", "0")
                         + "."
                         + versionMap.getOrDefault("__GNUC_PATCH_LEVEL__", "0");
    switchBuilder.addSingleRaw(gnucVersion);
  }

  /**
   * Applies only to GCC configurations whose defines mention __ARM_NEON. The opt-out macro turns
   * it off when it appears in a define or as an exact '-D' user flag. Otherwise the sve target
   * feature is enabled through -Xclang and a workaround header is force-included.
   */
  private static void addGccArmSveSupportIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                  @NotNull List<String> defines,
                                                  @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) return;
    if (!hasMacro(defines, "__ARM_NEON")) return;
    if (hasMacro(defines, "__CLION_DISABLE_ARM_SVE_WORKAROUND")) return;
    if (hasControllingMacroInUserFlags(ccInfo.getProject(), "__CLION_DISABLE_ARM_SVE_WORKAROUND")) return;

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-target-feature");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("+sve");
    switchBuilder.addSingleRaw("-include" + ClangRequestsHelper.getArmSveWorkaroundPath());
  }

  /**
   * A substring test on whole define lines. A name therefore also matches lines for longer macros
   * that start with it, such as '__riscv' in a '__riscv_xlen' line, and lines where it appears
   * only in a value.
   */
  private static boolean hasMacro(@NotNull List<String> defines, @NotNull String name) {
    return ContainerUtil.exists(defines, macro -> macro.contains(name));
  }

  /**
   * Like hasMacro; true when any line contains any of the names.
   */
  private static boolean hasAnyMacro(@NotNull List<String> defines, @NotNull String @NotNull ... names) {
    return ContainerUtil.exists(defines, macro -> {
      for (var name : names) {
        if (macro.contains(name)) return true;
      }
      return false;
    });
  }

  /**
   * Expects each matching line in the form '#define NAME VALUE' with single spaces, and takes
   * tokens 1 and 2 as name and value. The filter matches by substring, so a line that mentions a
   * version macro only in its value is split the same way.
   */
  @NotNull
  @Unmodifiable
  private static Map<String, String> getGNUCVersions(@NotNull List<String> defines) {
    List<String> versions = ContainerUtil.filter(defines, version -> version.contains("__GNUC__") ||
                                                                     version.contains("__GNUC_MINOR__") ||
                                                                     version.contains("__GNUC_PATCH_LEVEL__"));
    Map<String, String> map = ContainerUtil.map2Map(
      versions,
      line -> {
        List<String> split = StringUtil.split(line, " ");
        String versionName = split.get(1);
        String versionValue = split.get(2);
        return new Pair<>(versionName, versionValue);
      }
    );
    return map;
  }

  /**
   * CUDA-only frontend switches, each prefixed with -Xclang, plus '--no-offload-new-driver'.
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");

    switchBuilder.addSingleRaw("--no-offload-new-driver");
  }

  /**
   * An explicit standalone '-x' in the switches wins, and nothing is added. Otherwise the -x value
   * follows the language kind. An unexpected C-family kind only logs a warning, and a kind that is
   * neither C-family nor CUDA adds nothing.
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) {
        return;
      }
    }

    OCLanguageKind kind = ccInfo.getLanguageKind();
    if (kind instanceof CLanguageKind) {
      switch ((CLanguageKind)kind) {
        case C -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c");
        }
        case OBJ_C -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c");
        }
        case CPP -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c++");
        }
        case OBJ_CPP -> {
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c++");
        }
        default -> LOG.warn("Unexpected language kind: " + kind);
      }
    }
    else if (kind instanceof CUDALanguageKind) {
      switchBuilder.addSingleRaw("-x");
      switchBuilder.addSingleRaw("cuda");
    }
  }

  /**
   * When the host compiler kind feature is present, it overrides the settings' compiler kind.
   * getCompilationCommand and addCompatibilityModeIfNeeded use this method, while the other kind
   * checks read ccInfo directly.
   */
  @NotNull
  private static OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
    Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
    if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
      OCCompilerKind result = (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
      return result;
    }
    else {
      return ccInfo.getCompilerKind();
    }
  }

  private static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches compilerSwitches) {
    List<String> asList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    OCLanguageStandard stdArg = OCLanguageStandard.findLanguageStandard(asList);
    return stdArg != null && stdArg.supports(OCLanguageStandard.CPP17);
  }

  /**
   * MSVC and clang-cl kinds, after the host override, get -fms-compatibility. A
   * DATA_PLACEMENT_OPERATOR feature adds the matching compatibility switch.
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    OCCompilerKind compilerKind = getCompilerKind(ccInfo);
    if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }
    if (ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
      switchBuilder.addSingleRaw("-fclion-iar-compatibility");
    }
  }

  /**
   * CUDA only. The install path comes from the CUDA_TOOLKIT feature. When the feature is absent or
   * the path is blank, the method only logs and adds nothing. The converter's WSL path conversion
   * is applied only to WSL installs.
   */
  private static void addCudaPathIfNeeded(
    @NotNull ClangUrlConverter converter,
    @NotNull CLionCompilationInfo ccInfo,
    @NotNull CidrSwitchBuilder switchBuilder
  ) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    var cudaInstallInfo = (CUDAToolkitInfo)ccInfo
      .getCompilerSettings()
      .getCompilerFeatures()
      .get(OCCompilerFeatures.CUDA_TOOLKIT);
    if (cudaInstallInfo == null) {
      LOG.info("No CUDA_INSTALL_INFO present");
      return;
    }

    String cudaToolkitPath = cudaInstallInfo.getInstallPath();
    var isWslToolchain = cudaInstallInfo.isWslInstall();
    if (StringUtil.isEmptyOrSpaces(cudaToolkitPath)) {
      LOG.info("No CUDA path given" + (isWslToolchain ? " under WSL" : ""));
      return;
    }
    var cudaPath = isWslToolchain ? converter.fixWslPathWhenRequired(cudaToolkitPath) : cudaToolkitPath;
    switchBuilder.addSingleRaw(
      "--cuda-path=" + cudaPath
    );
  }

  /**
   * Adds the cuda_wrappers directory before the header directory itself. -isystem directories are
   * searched in the order given, so wrapper headers shadow same-named headers in the plain
   * directory.
   */
  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    // for cuda wrappers
    String cudaWrapperPath = getClangCudaHeaderDir(converter, ccInfo.getProject()) + "/cuda_wrappers";
    switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

    String cudaIncludePath = getClangCudaHeaderDir(converter, ccInfo.getProject());
    switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
  }

  /**
   * Use language standard flag from compiler features.
   * If `__GNUC__` define is enabled, then additionally enables GNU extensions.
   */
  @NotNull
  static CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                          @NotNull @Unmodifiable List<String> defines,
                                                          @NotNull CidrCompilerSwitches compilerSwitches) {
    // The standard from the compiler features is preferred. The project fallback applies only when
    // neither the features nor the switches name a standard. A standard found only in the switches
    // leaves them unchanged. With a __GNUC__ define, the GNU variant of the chosen standard is
    // used.
    OCLanguageStandard featureStd =
      (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    OCLanguageStandard foundStandard =
      OCLanguageStandard.findLanguageStandard(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    if (featureStd == null && foundStandard == null) featureStd =
      getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
    if (featureStd == null) {
      return compilerSwitches;
    }

    boolean hasGNUExtensions = hasMacro(defines, "__GNUC__");
    return setLangStandard(hasGNUExtensions ? featureStd.toGNU() : featureStd, foundStandard, compilerSwitches);
  }

  /**
   * C++ and CUDA kinds use the C++ key and every other kind uses the C key. Each defaults to the
   * latest standard known to OCLanguageStandard.
   */
  @NotNull
  private static OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind, @NotNull Project project) {
    if (languageKind.isCpp() || languageKind.isCuda()) {
      var keyLangStandard = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);
      return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestCpp();
    } else {
      var keyLangStandard = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
      return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestC();
    }
  }

  /**
   * Appends the flag when it differs from the standard found in the switches. The earlier -std
   * switch stays in the list.
   */
  @NotNull
  private static CidrCompilerSwitches setLangStandard(@NotNull OCLanguageStandard std,
                                                      @Nullable OCLanguageStandard foundStandard,
                                                      @NotNull CidrCompilerSwitches switches) {
    if (foundStandard != null && std.equals(foundStandard)) {
      return switches;
    } else {
      List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
      updatedFlags.add(std.getCommandLineFlag());
      return new CidrCompilerSwitches(updatedFlags);
    }
  }

  /**
   * Adds a target only when the switches contain no '--target=' switch. With a detected
   * architecture the triple is arch-unknown-os-environment; for example, __x86_64__ and __linux__
   * give 'x86_64-unknown-linux-unknown'. Without an architecture, the host OS picks an x86_64
   * triple, and on any other host no target is added.
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                        @NotNull List<String> defines,
                                        @NotNull CidrCompilerSwitches compilerSwitches,
                                        @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasTargetParam = false;
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetParam = true;
        break;
      }
    }

    if (!hasTargetParam) {
      String architecture = detectArchitecture(ccInfo.getProject(), defines);
      String vendor = "unknown";
      String os = detectOS(ccInfo.getProject(), defines);
      String environment = detectEnvironment(ccInfo.getProject(), defines, architecture);
      if (architecture != null) {
        switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      }
      else if (SystemInfoRt.isLinux) {
        switchBuilder.addSingleRaw("--target=x86_64-unknown-linux-unknown");
      }
      else if (SystemInfoRt.isMac) {
        switchBuilder.addSingleRaw("--target=x86_64-unknown-darwin-unknown");
      }
      else if (SystemInfoRt.isWindows) {
        switchBuilder.addSingleRaw("--target=x86_64-unknown-windows-unknown");
      }
    }
  }

  /**
   * The first matching branch wins, so order matters: x86-64 is tested before i386, __powerpc64__
   * before __powerpc__, and ESP32 before __riscv. For RISC-V, a __riscv_xlen of 32 selects
   * riscv32; any other value, an unparsable one or no value selects riscv64.
   */
  @Nullable
  private static String detectArchitecture(@NotNull Project project, @NotNull List<String> defines) {
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) return forced;
    String architecture = null;
    if (hasAnyMacro(defines, "__x86_64__", "__amd64__", "_M_X64", "_M_AMD64")) {
      architecture = "x86_64";
    }
    else if (hasAnyMacro(defines,
      "__i386__", "__i486__", "__i586__", "__i686__",
      "__i786__", "__i886__", "__i986__",
      "_M_IX86", "_M_I86", "__X86__", "__I86__", "_X86_")) {
      architecture = "i386";
    }
    else if (hasAnyMacro(defines, "__aarch64__", "_M_ARM64")) {
      architecture = "arm64";
    }
    else if (hasAnyMacro(defines, "__arm__", "_M_ARM")) {
      architecture = "arm";
    }
    else if (hasMacro(defines, "__mips__")) {
      architecture = "mips";
    }
    else if (hasMacro(defines, "__powerpc64__")) {
      architecture = "powerpc64";
    }
    else if (hasAnyMacro(defines, "__powerpc__", "_M_PPC")) {
      architecture = "powerpc";
    }
    else if (hasMacro(defines, "ESP32")) {
      architecture = "riscv32";
    }
    else if (hasMacro(defines, "__riscv")) { // __riscv_xlen tells the size of registers
      architecture = (getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32) ? "riscv32" : "riscv64";
    }
    else if (hasMacro(defines, "__AVR__")) {
      architecture = "avr";
    }
    else if (hasMacro(defines, "__XTENSA__")) {
      architecture = "xtensa";
    }
    return architecture;
  }

  /**
   * Apple macros are checked before the Windows and Linux ones; no match gives 'unknown'.
   */
  @NotNull
  private static String detectOS(@NotNull Project project, @NotNull List<String> defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) return forced;
    if (hasAnyMacro(defines, "__APPLE__", "__MACH__")) {
      return "darwin";
    }
    if (hasAnyMacro(defines, "_WIN32", "_WIN64")) {
      return "windows";
    }
    if (hasMacro(defines, "__linux__")) {
      return "linux";
    }
    if (hasMacro(defines, "__FreeBSD__")) {
      return "freebsd";
    }
    return "unknown";
  }

  /**
   * Chooses the environment part of the triple. For _MSC_FULL_VER the value is cut into a 2-digit
   * major, a 2-digit minor and the rest: '192930133' gives 'msvc19.29.30133', and values of four
   * characters or fewer give 'unknown'. RISC-V float ABIs map to ilp32* names for riscv32 and to
   * lp64* names otherwise.
   */
  @NotNull
  private static String detectEnvironment(@NotNull Project project, @NotNull List<String> defines, @Nullable String architecture) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) return forced;
    if (hasMacro(defines, "__CYGWIN__")) {
      return "cygnus";
    }
    if (hasAnyMacro(defines, "__MINGW32__", "__MINGW64__")) {
      return "gnu";
    }
    if (hasMacro(defines, "_MSC_FULL_VER")) {
      final String version = getStringValueOfMacro(defines, "_MSC_FULL_VER");
      if (version == null || version.length() <= 4) {
        return "unknown";
      }

      return "msvc" +
             version.substring(0, MSVC_MAJOR_LENGTH) +
             "." +
             version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) +
             "." +
             version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
    }
    if (hasMacro(defines, "__riscv_float_abi_single")) {
      return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
    }
    if (hasMacro(defines, "__riscv_float_abi_double")) {
      return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
    }
    if (hasMacro(defines, "__riscv_abi_rve")) {
      return "ilp32e";
    }
    if (hasMacro(defines, "__riscv_float_abi_soft")) {
      return "unknown";
    }
    return "unknown";
  }

  /**
   * Digit counts of the major and minor parts that detectEnvironment cuts from _MSC_FULL_VER.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;

  /**
   * Takes the first line that contains macroName and returns everything after the name and one
   * separator character: '#define __riscv_xlen 32' gives '32'. The name must be followed by at
   * least that separator character.
   */
  @Nullable
  private static String getStringValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    String macro = ContainerUtil.find(defines, define -> define.contains(macroName));
    if (macro == null) return null;
    int indexOfMacroName = macro.indexOf(macroName);
    int indexOfMacroValue = indexOfMacroName + macroName.length() + 1; // skip space
    return macro.substring(indexOfMacroValue);
  }

  /**
   * Trims the value before parsing. A non-numeric value and the absence of a matching line both
   * give null.
   */
  @Nullable
  private static Integer getIntValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    String stringValue = getStringValueOfMacro(defines, macroName);
    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      }
      catch (NumberFormatException ignored) {
        return null;
      }
    }
    return null;
  }

  private static int getIntValueOfMacroOr(@NotNull List<String> defines, @NotNull String macroName, int defaultValue) {
    Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }

  /**
   * Keyed by the filtered define list and usePredefines. Because lists compare by content, files
   * with the same defines share one text. The cache holds at most 32 entries and drops each five
   * minutes after its last access.
   */
  @NotNull
  private static final Cache<Pair<@NotNull List<String>, Boolean>, @NotNull String> ppDefinesCache = Caffeine
    .newBuilder()
    .maximumSize(32)
    .expireAfterAccess(Duration.ofMinutes(5))
    .build();

  /**
   * Drops function-like feature-test macros, va and offsetof style builtins and __extension__,
   * then joins the remaining lines with newlines. The builtin-to-intrinsic table follows. After it
   * come either the segment attribute defines, only without predefines, or the static call
   * operator #undef, only with predefines; the usePredefines check lets at most one of the two add
   * text.
   */
  private static String preparePreprocessorDefines(@NotNull @Unmodifiable List<String> defines, boolean usePredefines) {
    Stream<String> definesStream = defines.stream();
    definesStream = definesStream.filter(define -> {
      if (define.startsWith("#define __has_feature(") ||
          define.startsWith("#define __has_extension(") ||
          define.startsWith("#define __has_builtin(") ||
          define.startsWith("#define __has_attribute(") ||
          define.startsWith("#define __has_include(") ||
          define.startsWith("#define __has_include_next(") ||
          define.startsWith("#define __has_warning(") ||
          define.startsWith("#define __is_identifier(") ||
          define.startsWith("#define __building_module(") ||
          define.startsWith("#define __has_cpp_attribute(") ||
          define.startsWith("#define __has_c_attribute(") ||
          define.startsWith("#define __has_declspec(") ||
          define.startsWith("#define __is_target_arch(") ||
          define.startsWith("#define __is_target_vendor(") ||
          define.startsWith("#define __is_target_os(") ||
          define.startsWith("#define __is_target_environment(") ||
          define.startsWith("#define __is_target_variant_os(") ||
          define.startsWith("#define __is_target_variant_environment(")
        ) {
        return false;
      }
      if (define.startsWith("#define __builtin_va_start(list, paramN)") ||
          define.startsWith("#define __builtin_va_arg(list, type)") ||
          define.startsWith("#define __builtin_va_end(list)") ||
          define.startsWith("#define __builtin_va_copy(dest, src)") ||
          define.startsWith("#define __builtin_offsetof(type, member)") ||
          define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
          define.startsWith("#define __builtin_choose_expr(C,T,E)"))
      {
        return false;
      }
      if (define.startsWith("#define __extension__")) {
        return false;
      }
      return true;
    });

    StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));

    appendUnsupportedBuiltins2Intrinsics(filteredDefines);
    appendArchitectureDefinesIfNeeded(filteredDefines, defines, usePredefines);
    undefStaticCallOperatorUnlessPresent(filteredDefines, defines, usePredefines);
    return filteredDefines.toString();
  }

  /**
   * Undefines `__cpp_static_call_operator` unless it is among the given defines.
   */
  private static void undefStaticCallOperatorUnlessPresent(@NotNull StringBuilder builder,
                                                           @NotNull List<String> defines,
                                                           boolean usePredefines) {
    // Only with predefines. The test looks for a list element equal to the bare name, and the
    // #undef is appended last, without a trailing newline.
    if (!usePredefines) return;

    if (!(defines.contains("__cpp_static_call_operator"))) {
      builder.append("#undef __cpp_static_call_operator");
    }
  }

  private static void appendArchitectureDefinesIfNeeded(@NotNull StringBuilder builder,
                                                        @NotNull List<String> defines,
                                                        boolean usePredefines) {
    // Only without predefines. Both tests are exact line matches: '#define __SEG_FS 1' together
    // with no '#define __seg_fs' element adds an address_space(257) attribute macro, and the GS
    // pair uses address space 256.
    if (usePredefines) return;

    if (defines.contains("#define __SEG_FS 1") && !defines.contains("#define __seg_fs")) {
      builder.append("#define __seg_fs __attribute__((address_space(257)))\n");
    }

    if (defines.contains("#define __SEG_GS 1") && !defines.contains("#define __seg_gs")) {
      builder.append("#define __seg_gs __attribute__((address_space(256)))\n");
    }
  }

  /**
   * Maps builtins that are not supported to the corresponding intrinsics.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    // Appended for every configuration after the filtered defines. The text block ends with a
    // newline, so the next appended line starts on a new line.
    defines.append("""
                     #define __builtin_ia32_addps _mm_add_ps
                     #define __builtin_ia32_addsd _mm_add_sd
                     #define __builtin_ia32_addpd _mm_add_pd
                     #define __builtin_ia32_addss _mm_add_ss
                     #define __builtin_ia32_paddb128 _mm_add_epi8
                     #define __builtin_ia32_paddw128 _mm_add_epi16
                     #define __builtin_ia32_paddd128 _mm_add_epi32
                     #define __builtin_ia32_paddq128 _mm_add_epi64
                     #define __builtin_ia32_subps _mm_sub_ps
                     #define __builtin_ia32_subsd _mm_sub_sd
                     #define __builtin_ia32_subpd _mm_sub_pd
                     #define __builtin_ia32_subss _mm_sub_ss
                     #define __builtin_ia32_psubb128 _mm_sub_epi8
                     #define __builtin_ia32_psubw128 _mm_sub_epi16
                     #define __builtin_ia32_psubd128 _mm_sub_epi32
                     #define __builtin_ia32_psubq128 _mm_sub_epi64
                     #define __builtin_ia32_mulsd _mm_mul_sd
                     #define __builtin_ia32_mulpd _mm_mul_pd
                     #define __builtin_ia32_mulps _mm_mul_ps
                     #define __builtin_ia32_mulss _mm_mul_ss
                     #define __builtin_ia32_pmullw128 _mm_mullo_epi16
                     #define __builtin_ia32_divsd _mm_div_sd
                     #define __builtin_ia32_divpd _mm_div_pd
                     #define __builtin_ia32_divps _mm_div_ps
                     #define __builtin_ia32_divss _mm_div_ss
                     #define __builtin_ia32_andpd _mm_and_pd
                     #define __builtin_ia32_andps _mm_and_ps
                     #define __builtin_ia32_pand128 _mm_and_si128
                     #define __builtin_ia32_andnpd _mm_andnot_pd
                     #define __builtin_ia32_andnps _mm_andnot_ps
                     #define __builtin_ia32_pandn128 _mm_andnot_si128
                     #define __builtin_ia32_orpd _mm_or_pd
                     #define __builtin_ia32_orps _mm_or_ps
                     #define __builtin_ia32_por128 _mm_or_si128
                     #define __builtin_ia32_xorpd _mm_xor_pd
                     #define __builtin_ia32_xorps _mm_xor_ps
                     #define __builtin_ia32_pxor128 _mm_xor_si128
                     #define __builtin_ia32_cvtps2dq _mm_cvtps_epi32
                     #define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss
                     #define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd
                     #define __builtin_ia32_cvtss2sd _mm_cvtss_sd
                     #define __builtin_ia32_cvttsd2si _mm_cvttsd_si32
                     #define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64
                     #define __builtin_ia32_loadhpd _mm_loadh_pd
                     #define __builtin_ia32_loadlpd _mm_loadl_pd
                     #define __builtin_ia32_loadlv4si _mm_loadl_epi64
                     #define __builtin_ia32_cmpeqps _mm_cmpeq_ps
                     #define __builtin_ia32_cmpltps _mm_cmplt_ps
                     #define __builtin_ia32_cmpleps _mm_cmple_ps
                     #define __builtin_ia32_cmpgtps _mm_cmpgt_ps
                     #define __builtin_ia32_cmpgeps _mm_cmpge_ps
                     #define __builtin_ia32_cmpunordps _mm_cmpunord_ps
                     #define __builtin_ia32_cmpneqps _mm_cmpneq_ps
                     #define __builtin_ia32_cmpnltps _mm_cmpnlt_ps
                     #define __builtin_ia32_cmpnleps _mm_cmpnle_ps
                     #define __builtin_ia32_cmpngtps _mm_cmpngt_ps
                     #define __builtin_ia32_cmpordps _mm_cmpord_ps
                     #define __builtin_ia32_cmpeqss _mm_cmpeq_ss
                     #define __builtin_ia32_cmpltss _mm_cmplt_ss
                     #define __builtin_ia32_cmpless _mm_cmple_ss
                     #define __builtin_ia32_cmpunordss _mm_cmpunord_ss
                     #define __builtin_ia32_cmpneqss _mm_cmpneq_ss
                     #define __builtin_ia32_cmpnltss _mm_cmpnlt_ss
                     #define __builtin_ia32_cmpnless _mm_cmpnle_ss
                     #define __builtin_ia32_cmpngtss _mm_cmpngt_ss
                     #define __builtin_ia32_cmpngess _mm_cmpnge_ss
                     #define __builtin_ia32_cmpordss _mm_cmpord_ss
                     #define __builtin_ia32_movss _mm_move_ss
                     #define __builtin_ia32_movsd _mm_move_sd
                     #define __builtin_ia32_movhlps _mm_movehl_ps
                     #define __builtin_ia32_movlhps _mm_movelh_ps
                     #define __builtin_ia32_movqv4si _mm_move_epi64
                     #define __builtin_ia32_unpckhps _mm_unpackhi_ps
                     #define __builtin_ia32_unpckhpd _mm_unpackhi_pd
                     #define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8
                     #define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16
                     #define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32
                     #define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64
                     #define __builtin_ia32_unpcklps _mm_unpacklo_ps
                     #define __builtin_ia32_unpcklpd _mm_unpacklo_pd
                     #define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8
                     #define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16
                     #define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32
                     #define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64
                     #define __builtin_ia32_cmpeqpd _mm_cmpeq_pd
                     #define __builtin_ia32_cmpltpd _mm_cmplt_pd
                     #define __builtin_ia32_cmplepd _mm_cmple_pd
                     #define __builtin_ia32_cmpgtpd _mm_cmpgt_pd
                     #define __builtin_ia32_cmpgepd _mm_cmpge_pd
                     #define __builtin_ia32_cmpunordpd _mm_cmpunord_pd
                     #define __builtin_ia32_cmpneqpd _mm_cmpneq_pd
                     #define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd
                     #define __builtin_ia32_cmpnlepd _mm_cmpnle_pd
                     #define __builtin_ia32_cmpngtpd _mm_cmpngt_pd
                     #define __builtin_ia32_cmpngepd _mm_cmpnge_pd
                     #define __builtin_ia32_cmpordpd _mm_cmpord_pd
                     #define __builtin_ia32_cmpeqsd _mm_cmpeq_sd
                     #define __builtin_ia32_cmpltsd _mm_cmplt_sd
                     #define __builtin_ia32_cmplesd _mm_cmple_sd
                     #define __builtin_ia32_cmpunordsd _mm_cmpunord_sd
                     #define __builtin_ia32_cmpneqsd _mm_cmpneq_sd
                     #define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd
                     #define __builtin_ia32_cmpnlesd _mm_cmpnle_sd
                     #define __builtin_ia32_cmpordsd _mm_cmpord_sd
                     #define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss
                     #define __builtin_ia32_cvttss2si64 _mm_cvttss_si64
                     #define __builtin_ia32_shufps _mm_shuffle_ps
                     #define __builtin_ia32_shufpd _mm_shuffle_pd
                     #define __builtin_ia32_pshufhw _mm_shufflehi_epi16
                     #define __builtin_ia32_pshuflw _mm_shufflelo_epi16
                     #define __builtin_ia32_pshufd _mm_shuffle_epi32
                     #define __builtin_ia32_movshdup _mm_movehdup_ps
                     #define __builtin_ia32_movsldup _mm_moveldup_ps
                     #define __builtin_ia32_maxps _mm_max_ps
                     #define __builtin_ia32_pslldi128 _mm_slli_epi32
                     #define __builtin_ia32_vec_set_v16qi _mm_insert_epi8
                     #define __builtin_ia32_vec_set_v8hi _mm_insert_epi16
                     #define __builtin_ia32_vec_set_v4si _mm_insert_epi32
                     #define __builtin_ia32_vec_set_v2di _mm_insert_epi64
                     #define __builtin_ia32_vec_set_v4hi _mm_insert_pi16
                     #define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8
                     #define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16
                     #define __builtin_ia32_vec_ext_v4si _mm_extract_epi32
                     #define __builtin_ia32_vec_ext_v2di _mm_extract_epi64
                     #define __builtin_ia32_vec_ext_v4hi _mm_extract_pi16
                     #define __builtin_ia32_vec_ext_v4sf _mm_extract_ps
                     #define __builtin_ia32_paddb _mm_add_pi8
                     #define __builtin_ia32_paddw _mm_add_pi16
                     #define __builtin_ia32_paddd _mm_add_pi32
                     #define __builtin_ia32_paddsb _mm_adds_pi8
                     #define __builtin_ia32_paddsw _mm_adds_pi16
                     #define __builtin_ia32_paddusb _mm_adds_pu8
                     #define __builtin_ia32_paddusw _mm_adds_pu16
                     #define __builtin_ia32_psubb _mm_sub_pi8
                     #define __builtin_ia32_psubw _mm_sub_pi16
                     #define __builtin_ia32_psubd _mm_sub_pi32
                     #define __builtin_ia32_psubsb _mm_subs_pi8
                     #define __builtin_ia32_psubsw _mm_subs_pi16
                     #define __builtin_ia32_psubusb _mm_subs_pu8
                     #define __builtin_ia32_psubusw _mm_subs_pu16
                     #define __builtin_ia32_pmulhw _mm_mulhi_pi16
                     #define __builtin_ia32_pmullw _mm_mullo_pi16
                     #define __builtin_ia32_pmaddwd _mm_madd_pi16
                     #define __builtin_ia32_pand _mm_and_si64
                     #define __builtin_ia32_pandn _mm_andnot_si64
                     #define __builtin_ia32_por _mm_or_si64
                     #define __builtin_ia32_pxor _mm_xor_si64
                     #define __builtin_ia32_psllw _mm_sll_pi16
                     #define __builtin_ia32_pslld _mm_sll_pi32
                     #define __builtin_ia32_psllq _mm_sll_si64
                     #define __builtin_ia32_psrlw _mm_srl_pi16
                     #define __builtin_ia32_psrld _mm_srl_pi32
                     #define __builtin_ia32_psrlq _mm_srl_si64
                     #define __builtin_ia32_psraw _mm_sra_pi16
                     #define __builtin_ia32_psrad _mm_sra_pi32
                     #define __builtin_ia32_psllwi _mm_slli_pi16
                     #define __builtin_ia32_pslldi _mm_slli_pi32
                     #define __builtin_ia32_psllqi _mm_slli_si64
                     #define __builtin_ia32_psrlwi _mm_srli_pi16
                     #define __builtin_ia32_psrldi _mm_srli_pi32
                     #define __builtin_ia32_psrlqi _mm_srli_si64
                     #define __builtin_ia32_psrawi _mm_srai_pi16
                     #define __builtin_ia32_psradi _mm_srai_pi32
                     #define __builtin_ia32_packsswb _mm_packs_pi16
                     #define __builtin_ia32_packssdw _mm_packs_pi32
                     #define __builtin_ia32_packuswb _mm_packs_pu16
                     #define __builtin_ia32_punpckhbw _mm_unpackhi_pi8
                     #define __builtin_ia32_punpckhwd _mm_unpackhi_pi16
                     #define __builtin_ia32_punpckhdq _mm_unpackhi_pi32
                     #define __builtin_ia32_punpcklbw _mm_unpacklo_pi8
                     #define __builtin_ia32_punpcklwd _mm_unpacklo_pi16
                     #define __builtin_ia32_punpckldq _mm_unpacklo_pi32
                     #define __builtin_ia32_pcmpeqb _mm_cmpeq_pi8
                     #define __builtin_ia32_pcmpeqw _mm_cmpeq_pi16
                     #define __builtin_ia32_pcmpeqd _mm_cmpeq_pi32
                     #define __builtin_ia32_pcmpgtb _mm_cmpgt_pi8
                     #define __builtin_ia32_pcmpgtw _mm_cmpgt_pi16
                     #define __builtin_ia32_pcmpgtd _mm_cmpgt_pi32
                     #define __builtin_ia32_maskmovq _mm_maskmove_si64
                     #define __builtin_ia32_movntq _mm_stream_pi
                     #define __builtin_ia32_vec_init_v2si _mm_setr_pi32
                     #define __builtin_ia32_vec_init_v4hi _mm_setr_pi16
                     #define __builtin_ia32_vec_init_v8qi _mm_setr_pi8
                     #define __builtin_ia32_cvtpi2ps _mm_cvtpi32_ps
                     #define __builtin_ia32_cvtps2pi _mm_cvtps_pi32
                     #define __builtin_ia32_cvttps2pi _mm_cvttps_pi32
                     #define __builtin_ia32_pavgb _mm_avg_pu8
                     #define __builtin_ia32_pavgw _mm_avg_pu16
                     #define __builtin_ia32_pmaxsw _mm_max_pi16
                     #define __builtin_ia32_pmaxub _mm_max_pu8
                     #define __builtin_ia32_pminsw _mm_min_pi16
                     #define __builtin_ia32_pminub _mm_min_pu8
                     #define __builtin_ia32_pmovmskb _mm_movemask_pi8
                     #define __builtin_ia32_pmulhuw _mm_mulhi_pu16
                     #define __builtin_ia32_psadbw _mm_sad_pu8
                     #define __builtin_ia32_pshufw _mm_shuffle_pi16
                     #define __builtin_ia32_cvtpd2pi _mm_cvtpd_pi32
                     #define __builtin_ia32_cvtpi2pd _mm_cvtpi32_pd
                     #define __builtin_ia32_cvttpd2pi _mm_cvttpd_pi32
                     #define __builtin_ia32_paddq _mm_add_si64
                     #define __builtin_ia32_pmuludq _mm_mul_su32
                     #define __builtin_ia32_psubq _mm_sub_si64
                     #define __builtin_ia32_pabsb _mm_abs_pi8
                     #define __builtin_ia32_pabsd _mm_abs_pi32
                     #define __builtin_ia32_pabsw _mm_abs_pi16
                     #define __builtin_ia32_palignr _mm_alignr_pi8
                     #define __builtin_ia32_phaddd _mm_hadd_pi32
                     #define __builtin_ia32_phaddsw _mm_hadds_pi16
                     #define __builtin_ia32_phaddw _mm_hadd_pi16
                     #define __builtin_ia32_phsubd _mm_hsub_pi32
                     #define __builtin_ia32_phsubsw _mm_hsubs_pi16
                     #define __builtin_ia32_phsubw _mm_hsub_pi16
                     #define __builtin_ia32_pmaddubsw _mm_maddubs_pi16
                     #define __builtin_ia32_pmulhrsw _mm_mulhrs_pi16
                     #define __builtin_ia32_pshufb _mm_shuffle_pi8
                     #define __builtin_ia32_psignw _mm_sign_pi16
                     #define __builtin_ia32_psignb _mm_sign_pi8
                     #define __builtin_ia32_psignd _mm_sign_pi32
                     """);
  }

  /**
   * User flags are the comma-separated clang flags setting, each trimmed. Only an exact '-D<name>'
   * element counts, so '-D<name>=1' does not.
   */
  private static boolean hasControllingMacroInUserFlags(@NotNull Project project, @NotNull String macroName) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), StringUtil::trim);
    return userFlags.contains("-D" + macroName);
  }

  /**
   * Appends every user flag in order, except warning switches whose name is in the project's
   * DISABLED_WARNINGS list. getWarningName strips both '-W' and '-Wno-', so when 'foo' is disabled
   * both '-Wfoo' and '-Wno-foo' are dropped.
   */
  private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    final List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), StringUtil::trim);

    @SuppressWarnings("unchecked")
    final List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);
    if (!ContainerUtil.isEmpty(userFlags)) {
      for (String flag : userFlags) {
        if (isWarningOption(flag)) {
          final String warnOptName = getWarningName(flag);
          if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
            continue;
          }
        }
        switchBuilder.addSingleRaw(flag);
      }
    }
  }

  /**
   * @return new compiler flags with removed search path related flags like -I, -idirafter etc.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    // The anonymous filter keeps state between calls, so it relies on filterOptions visiting the
    // arguments in order; a new instance is created on each call, so the state never carries over.
    // A NextWithPath option drops itself and its value, and a ThisWithPath option drops only
    // itself.
    BiFunction<String, String, Boolean> filter = new BiFunction<>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }
        // -include-pch and its file are left for filterOutErroneousFlags.
        if (parameter.equals("-include-pch")) {
          return true;
        }
        // Without the '-include-pch' check above, the '-include' prefix would classify that switch
        // as ThisWithPath and drop it while keeping its file argument.
        PathOptType pathOptType = getPathOptType(parameter);
        return switch (pathOptType) {
          case ThisWithPath -> false;
          case NextWithPath -> {
            skipOptionValue = true;
            yield false;
          }
          default -> true;
        };
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  /**
   * @param rawArgs Out param with collected args.
   * @return new compiler flags with removed -Xclang and /clang: arguments
   */
  @NotNull
  private static CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                    @NotNull List<String> rawArgs) {
    // Moves each '-Xclang X' pair, and each '/clang:X' value as 'X', out of the switches into
    // rawArgs. addCompilerSwitches appends rawArgs raw after the transformed switches. A bare
    // '/clang:' with nothing after it stays in the switches.
    return compilerSwitches.filterOptions(new BiFunction<>() {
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
        else {
          return true;
        }
      }
    });
  }

  @NotNull
  private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    // Drops the listed switches; '-include-pch' also drops its file argument. Only the first
    // '-arch' pair is kept: ['-arch', 'a', '-arch', 'b'] leaves ['-arch', 'a'].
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
          hasArchArg = true;
        }

        return true;
      }
    };
    return compilerSwitches.filterOptions(filter);
  }

  @NotNull
  private static CidrCompilerSwitches addSizedDeallocation(
    @NotNull CidrCompilerSwitches compilerSwitches,
    @NotNull OCCompilerSettings compilerSettings
  ) {
    // Uses the standard from the compiler features, not from the -std switches. Only C++14 or
    // later adds '-fsized-deallocation', and a second copy is never added.
    final Map<OCCompilerFeatures.Type<?>, ?> features = compilerSettings.getCompilerFeatures();
    final var std = (OCLanguageStandard)features.get(OCCompilerFeatures.LANGUAGE_STANDARD);
    if (std == null || !std.supports(OCLanguageStandard.CPP14)) {
      return compilerSwitches;
    }

    List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    if (switchesList.contains("-fsized-deallocation")) {
      return compilerSwitches;
    }

    ArrayList<String> updatedFlags = new ArrayList<>(switchesList);
    updatedFlags.add("-fsized-deallocation");

    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * Only for MSVC and clang-cl kinds. Rewrites MSVC spellings into clang ones and drops the rest:
   * '/D' 'X' becomes '-D' 'X', '/DX' becomes '-DX', '/FI' becomes '-include', and '/std:c++17'
   * becomes '-std=c++17'. The checks run in order, so the rewrites come before the catch-all drop
   * of any other '/' switch. An empty result maps to CidrCompilerSwitches.EMPTY.
   */
  @NotNull
  private static CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                     @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> filtered = new ArrayList<>();

    List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    boolean addNext = false;
    for (String aSwitch : switches) {
      String parameter = aSwitch.trim();
      // addNext copies the value that follows '/D' or '/FI' unchanged.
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

      if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
        addNext = true;
        continue;
      }

      // This switch takes no separate value, so addNext stays false.
      if (fixParameterWithArgument(parameter, filtered, "/Zc:char8_t-", "-fno-char8_t")) {
        continue;
      }

      if (fixGluedParameter(parameter, filtered, "/FI","-include")) {
        continue;
      }

      // The MS compiler accepts two forms of standard switches, /std:<standard> and -std:<standard>.
      // However, the Clang compiler expects the -std=<standard> format.
      if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
        continue;
      }

      //noinspection StatementWithEmptyBody
      if (isMsvcParam(parameter, "MT")) {
        // filter
      }
      else if (isMsvcParam(parameter, "MTd")) {
        // filter
      }
      else if (isMsvcParam(parameter, "MD")) {
        // filter
      }
      else if (isMsvcParam(parameter, "MDd")) {
        // filter
      }
      else if (parameter.startsWith("/")) {
        // filter
      }
      else if (parameter.startsWith("@")) {
        // filter - may be a command line file
      }
      else if (VS_WARNINGS.matcher(parameter).matches()) {
        // filter
      }
      else if (parameter.equalsIgnoreCase("-bigobj")) {
        // filter
      }
      else {
        // Only switches that match none of the drop rules above are kept. Dropped switches include
        // runtime library switches in '/' or '-' form, any other '/' switch, '@' response files,
        // numbered warning switches matched by VS_WARNINGS, and '-bigobj'.
        filtered.add(parameter);
      }
    }

    return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
  }

  /**
   * Handles options with the value glued on. Text must follow the prefix, so a bare prefix never
   * matches here.
   */
  private static boolean fixGluedParameter(@NotNull String parameter,
                                           @NotNull List<String> filtered,
                                           @NotNull String from,
                                           @NotNull String to) {
    if (parameter.startsWith(from) && parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    return false;
  }

  /**
   * Exact match only. When the switch takes a value, the caller copies the following argument.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter,
                                                  @NotNull List<String> filtered,
                                                  @NotNull String from,
                                                  @NotNull String to) {
    if (parameter.equals(from)) {
      filtered.add(to);
      return true;
    }
    return false;
  }

  /**
   * Matches '-w' or '-W' followed by a level from 0 to 4, 'd' or 'e', and exactly four digits,
   * e.g. '-wd1234'.
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * Case-insensitive, and accepts both the '/' and '-' prefixes. The '/' forms would be dropped by
   * the general '/' rule anyway, so these checks matter for the dash forms.
   */
  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) ||
           param.equalsIgnoreCase("-" + name);
  }

  /**
   * When any header path contains 'QtCore', adds the helper macros directory and its QtCore
   * subdirectory as -I paths. They come before the configured paths that addIncludeDirectories
   * adds.
   */
  private static void addQobjectDefsDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasQtCore = false;
    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (path.getPath().contains(QT_CORE)) {
        hasQtCore = true;
        break;
      }
    }
    if (hasQtCore) {
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath());
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath() + "/" + QT_CORE);
    }
  }

  /**
   * Uses the root file's parent directory as the quote include path. A null parent, or a parent
   * that is not a directory, is skipped.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Adds, in order, the quote include path, then each header search path, each preceded by
   * '-Xclang' when restrictToClang is set, and finally the settings' implicit includes as forced
   * includes.
   */
  private static void addIncludeDirectories(
    @NotNull CLionCompilationInfo info,
    @NotNull CidrSwitchBuilder switchBuilder,
    @Nullable VirtualFile parentDirectory,
    boolean restrictToClang
  ) {
    ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);

    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (restrictToClang) {
        clangSwitchBuilder.withSwitch("-Xclang");
      }
      clangSwitchBuilder.withHeaderSearchPath(path);
    }

    for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
      clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
    }
  }

  /**
   * @return clangd path, isCustom (true, if is set by the user)
   */
  @NotNull
  public static Pair<File, Boolean> getClangdPath() {
    // A path from the CLANGD_PATH property or environment variable counts as custom. Otherwise the
    // bundled clangd is used and the flag is false.
    boolean customClangd = true;
    File clangdPath = getCustomClangdPath();
    if (clangdPath == null) {
      customClangd = false;
      clangdPath = getBuiltinClangToolPath(ClangTool.Clangd);
    }
    return Pair.create(clangdPath, customClangd);
  }

  @Nullable
  private static File getCustomClangdPath() {
    String clangdPath = System.getProperty(CLANGD_PATH);
    if (clangdPath != null) return new File(clangdPath);

    clangdPath = System.getenv(CLANGD_PATH);
    if (clangdPath != null) return new File(clangdPath);

    return null;
  }

  /**
   * Resolves relativePath under the bundled clang directory for the current platform through
   * CidrPathManager.
   */
  @NotNull
  private static File getBuiltinClangPath(@NonNls @NotNull String relativePath) {
    return CidrPathManager.getBinPath(
      ClangUtils.class,
      "cidr-lang/bin",
      "clang/" + CidrPathManager.getPlatformRelativePath(relativePath, true, false),
      null, true, false
    ).toFile();
  }

  /**
   * ClangTool.toString supplies the executable name, with '.exe' on Windows.
   */
  @NotNull
  public static File getBuiltinClangToolPath(@NotNull ClangTool tool) {
    return getBuiltinClangPath("bin/" + tool);
  }

  /**
   * On first use, blocks the caller until the clangd version query finishes, then stores group 3
   * of VERSION_PATTERN as the revision. A failed query or non-matching output leaves the revision
   * empty: this call returns the plain base path and the next call asks again. Concurrent first
   * calls may each run the query, and the last successful set wins.
   */
  @NotNull
  public static String getWslClangdDirPath(@NotNull Project project) {
    if (clangdRevision.get().isEmpty()) {
      try {
        String clangdLocation = getBuiltinClangToolPath(ClangTool.Clangd).getPath();
        getClangToolVersionAsync(ClangTool.Clangd, clangdLocation)
          .thenAccept(output -> {
            Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
            if (matcher != null && matcher.matches()) {
              clangdRevision.set(matcher.group(3));
            }
          }).get();
      } catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }
    String dirPath = WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
    return dirPath;
  }

  /**
   * Looks for the bundled 'include' directory first and uses 'cuda_includes' otherwise. The
   * existence check runs on the host copy even in WSL mode. In that mode the chosen name is
   * instead resolved under the WSL clangd directory and mapped back through the converter.
   */
  @NotNull
  @NonNls
  private static String getClangCudaHeaderDir(@NotNull ClangUrlConverter converter, @NotNull Project project) {
    File includeDir = getBuiltinClangPath("include");
    File cudaIncludesDir = getBuiltinClangPath("cuda_includes");
    boolean isWSL = converter.isWslMode();
    if (includeDir.exists()) {
      String headerDir = isWSL ? converter.fromWslPath(getWslClangdDirPath(project) + "/include") : includeDir.getAbsolutePath();
      return headerDir;
    }

    var headerDir = isWSL ? converter.fromWslPath(getWslClangdDirPath(project) + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
    return headerDir;
  }

  /**
   * In WSL mode the result is the Linux-side include directory under the revisioned clangd
   * directory; otherwise it is the bundled host directory.
   */
  @NotNull
  @NonNls
  public static String getClangHeaderDir(boolean isWSL, @NotNull Project project) {
    String headerDir = isWSL ? (getWslClangdDirPath(project) + "/include") : getBuiltinClangPath("include").getAbsolutePath();
    return headerDir;
  }

  /**
   * The supplier runs only at warn level or above. A null message is skipped, and any Throwable
   * from the supplier or the logger is swallowed, so logging never fails the caller.
   */
  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isWarnOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) logger.warn(message);
      }
      catch (Throwable e) {
        // ignored
      }
    }
  }

  /**
   * Any '-W' switch, including the '-Wno-' forms.
   */
  private static boolean isWarningOption(@NonNls @NotNull String option) {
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
   * '-Wfoo' gives 'foo' and '-Wno-foo' gives 'foo'. Callers must pass a warning switch, as the
   * assertion requires.
   */
  @NotNull
  @NlsSafe
  private static String getWarningName(@NotNull @NlsSafe String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption)
           ? warningOption.substring("-W".length())
           : warningOption.substring("-Wno-".length());
  }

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

  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    warnClangd(logger, msg, null);
  }

  /**
   * Logs only at warn level or above.
   */
  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg, @Nullable Throwable ex) {
    if (ClangDebugLevel.isWarnOrMore()) {
      logger.warn(msg, ex);
    }
  }

  /**
   * Logs only at info level or above.
   */
  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isInfoOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Trace messages are written at info level once the trace level is on. The supplier is evaluated
   * only then, and its failures are swallowed.
   */
  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask) {
    if (ClangDebugLevel.isTraceOrMore()) {
      try {
        String message = logTask.get();
        if (message != null) logger.info(message);
      }
      catch (Throwable e) {
        // ignored
      }
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    if (ClangDebugLevel.isTraceOrMore()) {
      logger.info(msg);
    }
  }

  /**
   * Creates the per-project map on first use. getCompilationCommand compares forFile with the
   * input file's path, and the 'UseThisCommandToParseHeaders' key serves headers that have no
   * entry of their own. A later call for the same file replaces the command.
   */
  public static void putCustomCommand(@NotNull Project project, @NotNull String forFile, @NotNull List<String> cmdLine) {
    Map<String, List<String>> commandsMap = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (commandsMap == null) {
      commandsMap = new HashMap<>();
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, commandsMap);
    }
    commandsMap.put(forFile, cmdLine);
  }

  /**
   * Tri-state flags kept in project user data. TRUE or FALSE forces a feature, and null leaves the
   * decision to ClangdSettings or the registry.
   */
  private static final Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
  private static final Key<Boolean> CLANGD_STATELESS_INDEXER_ON = Key.create("CLANGD_STATELESS_INDEXER_ON");
  private static final Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  private static final Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
  private static final Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

  /**
   * Requires clangd support and an allowed project first. Outside unit tests an unset CLANGD_ON
   * defers to ClangdSettings. In unit tests the key alone decides, and an unset key gives false.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.Clangd)) return false;
    if (!isClangdAllowed(project)) return false;
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_ON, project)) {
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isClangdOn();
    }
    return getKey(CLANGD_ON, project);
  }

  public static void forceClangdOn(@NotNull Project project) {project.putUserData(CLANGD_ON, true);}

  public static void forceClangdOff(@NotNull Project project) {project.putUserData(CLANGD_ON, false);}

  /**
   * Clears the forced value, so the settings decide again.
   */
  public static void nonForceClangd(@NotNull Project project) {project.putUserData(CLANGD_ON, null);}

  /**
   * Same scheme as isClangdOn, without the trust check.
   */
  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.Indexer)) return false;
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_INDEXER_ON, project)) {
      ClangdSettings settings = ClangdSettings.getInstance(project);
      return settings != null && settings.isIndexerOn();
    }
    return getKey(CLANGD_INDEXER_ON, project);
  }

  /**
   * Outside unit tests, when no value is forced, the registry key decides instead of the settings.
   */
  public static boolean isClangdStatelessIndexerOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.StatelessIndexer)) return false;
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_STATELESS_INDEXER_ON, project)) {
      return Registry.is("clion.clang.clangd.index.stateless.on");
    }
    return getKey(CLANGD_STATELESS_INDEXER_ON, project);
  }

  @TestOnly
  public static void forceClangdIndexerOn(@NotNull Project project) {project.putUserData(CLANGD_INDEXER_ON, true);}

  @TestOnly
  public static void forceClangdStatelessIndexerOn(@NotNull Project project) {project.putUserData(CLANGD_STATELESS_INDEXER_ON, true);}

  @TestOnly
  public static void forceClangdIndexerOff(@NotNull Project project) {project.putUserData(CLANGD_INDEXER_ON, false);}

  @TestOnly
  public static void nonForceClangdIndexer(@NotNull Project project) {project.putUserData(CLANGD_INDEXER_ON, null);}

  /**
   * A forced value wins, even in unit tests. Otherwise the settings must have both clangd and
   * clang-tidy via clangd turned on.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) {
      return getKey(CLANGD_CLANG_TIDY_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  @TestOnly
  public static void forceClangTidyViaClangdOn(@NotNull Project project) {project.putUserData(CLANGD_CLANG_TIDY_ON, true);}

  @TestOnly
  public static void forceClangTidyViaClangdOff(@NotNull Project project) {project.putUserData(CLANGD_CLANG_TIDY_ON, false);}

  /**
   * True when the key holds either forced value.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  /**
   * These store the forced value under ClangdBridge's key, not under a key of this class.
   */
  public static void forceClangdShowErrorsOn(@NotNull Project project) {project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, true);}

  public static void forceClangdShowErrorsOff(@NotNull Project project) {project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, false);}

  public static void nonForceClangdShowErrors(@NotNull Project project) {project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, null);}

  public static void forceClangdNavigationOn(@NotNull Project project) {project.putUserData(CLANGD_NAVIGATION_ON, true);}

  public static void forceClangdNavigationOff(@NotNull Project project) {project.putUserData(CLANGD_NAVIGATION_ON, false);}

  public static void stopForcingClangdNavigation(@NotNull Project project) {project.putUserData(CLANGD_NAVIGATION_ON, null);}

  /**
   * The forced value comes first, then the navigation setting; unit test mode gets no special
   * case.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) {
      return getKey(CLANGD_NAVIGATION_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  /**
   * Same order as isNavigationViaClangd: forced value first, then the setting.
   */
  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) {
      return getKey(CLANGD_PARAMETER_INFO_ON, project);
    }
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * A null project or an unset key gives false.
   */
  public static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      Object forced = project.getUserData(projectKey);
      return forced != null;
    }

    return false;
  }

  /**
   * An unset key or a null project reads as false, so callers test hasKey first when unset must
   * mean asking the settings.
   */
  public static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
    if (project != null) {
      Boolean forced = project.getUserData(projectKey);
      if (forced != null) return forced;
    }

    return false;
  }

  /**
   * Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives '1.50 KB', and
   * 2^50 bytes gives '1024.00 TB'. Negative values stay in bytes. String.format uses the default
   * locale, so the decimal separator may be a comma.
   */
  public @NotNull static String renderHumanReadableSize(long bytes) {
    String[] suffix = new String[]{"B", "KB", "MB", "GB", "TB"};

    var dblBytes = (double)bytes;
    var i = 0;
    while (dblBytes >= 1024 && i < suffix.length - 1) {
      dblBytes /= 1024.0;
      i++;
    }
    // we want 2 digits after the floating point
    return String.format("%.2f %s", dblBytes, suffix[i]);
  }

  /**
   * toString gives the executable file name, with '.exe' on Windows, and getBuiltinClangToolPath
   * builds the bundled path from it.
   */
  public enum ClangTool {
    Clangd,
    ClangTidy,
    ClazyStandalone,
    LlvmSymbolizer;

    @Override
    @NlsSafe
    @NotNull
    public String toString() {
      String toolName = switch (this) {
        case Clangd -> "clangd";
        case ClangTidy -> "clang-tidy";
        case ClazyStandalone -> "clazy-standalone";
        case LlvmSymbolizer -> "llvm-symbolizer";
      };
      return OS.CURRENT == OS.Windows ? toolName + ".exe" : toolName;
    }
  }

  /**
   * Waits through CidrConcurrentUtilsKt.waitCancelAndWriteActionAware, then runs the supplier on
   * the calling thread. A null supplier gives null.
   */
  @Nullable
  public static <T> T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
      Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, "clang future");
      return supplier != null ? supplier.get() : null;
  }

  /**
   * Counts a failure as server-side when its cause is any JsonRpcException, or a
   * ResponseErrorException whose message is exactly 'invalid AST' or starts with 'Request
   * cancelled'.
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof JsonRpcException ||
      ex.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", ex.getCause().getMessage()) ||
      ex.getCause() instanceof ResponseErrorException && (ex.getCause().getMessage() != null) && ex.getCause().getMessage().startsWith("Request cancelled");
  }

  /**
   * Server-side failures are logged once as warnings, timeouts as warnings each time, and anything
   * else as errors.
   */
  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, message, ex);
    } else if (ex.getCause() instanceof TimeoutException) {
      logger.warn(message, ex);
    } else {
      logger.error(message, ex);
    }
  }

  /**
   * Swallows server-side failures after logging them once and rethrows everything else unchanged.
   */
  public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
    } else {
      throw ex;
    }
  }

  /**
   * Remembers the header extensions string at subscription time and compares the new string on
   * each code style change. Only an actual change updates the remembered value and shuts down a
   * running server; a server that has not started is left alone.
   */
  public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
    Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));

    CodeStyleSettingsManager.getInstance(project).subscribe(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
        String currentHeaderExtensions = getCurrentHeaderExtensions(project);
        if (!currentHeaderExtensions.equals(headerExtensions.get())) {
          headerExtensions.set(currentHeaderExtensions);
          ClangLanguageService service = provider.getIfStarted();
          if (service != null) {
            service.shutDownServer();
          }
        }
      }
    });
  }

  /**
   * Concatenates each pair's header extension followed by ';', e.g. 'h;hpp;', so any change in
   * order or content changes the string.
   */
  public static String getCurrentHeaderExtensions(@NotNull Project project) {
    List<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    StringBuilder headerExtBuilder = new StringBuilder();
    for (FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }
    return headerExtBuilder.toString();
  }

  /**
   * Produces JSON of the form {"Checks": checks, "CheckOptions": [{"key": name, "value": value},
   * ...]}, with the options in list order. An empty list gives an empty array.
   */
  @NlsSafe
  @NotNull
  public static String getClangTidyConfig(@NlsSafe @NotNull String checks, @NotNull List<ClangTidyCheckOption> checkOptions) {
    JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);

    JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }

    rootObject.add("CheckOptions", checkOptionsObject);

    return rootObject.toString();
  }

  @NotNull
  private static JsonElement toJsonObject(@NotNull ClangTidyCheckOption check) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());
    return jsonObject;
  }

  /**
   * Links two futures both ways: whichever completes first, normally or exceptionally (including
   * cancellation), completes the other with the same outcome.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    from.whenComplete((res, ex) -> {
      // The isDone check leaves a target that has already completed untouched. It also stops the
      // echo when completing the second future triggers the reverse link.
      if (!to.isDone()) {
        if (ex != null) {
          to.completeExceptionally(ex);
        } else {
          to.complete(res);
        }
      }
    });
  }

  /**
   * Logs the query and delegates to ClangToolsUtilKt; the version is read from the executable at
   * path.
   */
  @NotNull
  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull ClangTool tool, @NotNull String path) {
    LOG.info("Checking " + tool + " version (" + path + ")");
    return ClangToolsUtilKt.getClangToolVersion(path);
  }

  /**
   * A null document counts as zero preamble lines.
   */
  public static int skipPreamble(@Nullable Document document) {
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Returns the number of newlines before the first character that is not part of a directive, a
   * comment or a blank line, which is the zero-based line where code begins. For '#include
   * <a>\n#include <b>\nint x;' the scan stops at 'int' after two newlines and returns 2. Leading
   * spaces on the first line stop the scan at once, because horizontal whitespace is skipped only
   * after a newline.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) return 0;
    var i = 0;
    while (i < sequence.length()) {
      var chr = sequence.charAt(i);
      var nextI = -1;
      if (chr == '#') {
        i = skipDirective(sequence, i);
      } else if ((nextI = skipBlockComment(sequence, i)) != i) {
        i = nextI;
      } else if ((nextI = skipLineComment(sequence, i)) != i) {
        i = nextI;
      } else if (chr == '\n') {
        // After a newline, leading spaces and tabs are skipped, so indented directives are still
        // recognized.
        i = nextSignificantChar(sequence, i + 1);
      } else {
        break;
      }
    }
    var lines = 0;
    for (var k = 0; k < i; ++k) {
      if (sequence.charAt(k) == '\n') lines++;
    }

    return lines;
  }

  /**
   * Starts at '#' and ends just past the first newline whose last non-blank character is not a
   * backslash. Continued lines therefore stay in the directive, and trailing spaces after the
   * backslash are ignored. Comments and literals are skipped whole, so a newline inside a block
   * comment does not end the directive. Without such a newline, the scan runs to the end of the
   * text.
   */
  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '#')) {
      i++;
      while (i < sequence.length()) {
        int nextI;
        if ((nextI = skipBlockComment(sequence, i)) != i) {
          i = nextI;
        } else if ((nextI = skipLineComment(sequence, i)) != i) {
          i = nextI;
        } else if ((nextI = skipCharLiteral(sequence, i)) != i) {
          i = nextI;
        } else if ((nextI = skipStringLiteral(sequence, i)) != i) {
          i = nextI;
        } else {
          if (i < sequence.length() && sequence.charAt(i) == '\n') {
            var prevIndex = prevSignificantChar(sequence, i - 1);
            if (sequence.charAt(prevIndex) != '\\') {
              return i + 1;
            }
          }
          i = nextSignificantChar(sequence, i + 1);
        }
      }
    }
    return i;
  }

  private static int skipBlockComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "/*")) {
      i += 2;
      for (; i < sequence.length(); i++) {
        if (StringUtil.startsWith(sequence, i, "*/")) {
          return i + 2;
        }
      }
    }
    return i;
  }

  /**
   * Returns the index after the ending newline. A backslash before that newline continues the
   * comment onto the next line.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    return i;
  }

  /**
   * Scanning starts after the opening quote, and escaped quotes do not end the literal.
   */
  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '"')) {
      return skipUntil(sequence, i + 1, '"');
    }
    return i;
  }

  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\'')) {
      return skipUntil(sequence, i + 1, '\'');
    }
    return i;
  }

  /**
   * Skips whitespace other than '\n' and returns the first index after it, which may be the text
   * length.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      var c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i++;
      } else {
        break;
      }
    }
    return i;
  }

  /**
   * Walks back over whitespace other than '\n', but stops at index 0 without testing it.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      var c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i--;
      } else {
        break;
      }
    }
    return i;
  }

  /**
   * Returns the index just after targetChar, or the text length when it is not found. A backslash
   * escapes the next non-blank character, because the index advances through nextSignificantChar
   * and skips any spaces or tabs in between.
   */
  private static int skipUntil(@NotNull CharSequence sequence, int i, char targetChar) {
    var escaped = false;
    while (i < sequence.length()) {
      var c = sequence.charAt(i);
      if (escaped) {
        escaped = false;
      } else if (c == '\\') {
        escaped = true;
      } else if (c == targetChar) {
        return i + 1;
      }
      i = nextSignificantChar(sequence, i + 1);
    }
    return i;
  }

  private static boolean startsWith(@NotNull CharSequence seq, int startIndex, char chr) {
    return startIndex < seq.length() && seq.charAt(startIndex) == chr;
  }

  /**
   * Finds the range of the identifier around {@code offset}.
   * Returns null if there is no identifier at the offset.
   * Leading digits are skipped, since an identifier cannot start with a digit.
   */
  @Nullable
  public static TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    // In ' 12abc+' at offset 4 ('b'), the backward walk stops at the space, the start moves past
    // '1' and '2' to 'a', and the forward walk stops at '+', giving [3, 6). At offset 2 the digit
    // skip stops at the offset itself, '2' is not an identifier start, and the result is null.
    if (offset < 0 || offset >= text.length()) return null;

    var startRange = -1;
    var endRange = -1;
    if (isCppIdentifierPart(text.charAt(offset))) {
      var curOffset = offset;
      while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) {
        curOffset--;
      }

      // Foo123, not 123Foo
      curOffset++;
      while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) {
        curOffset++;
      }

      if (isCppIdentifierStart(text.charAt(curOffset))) {
        startRange = curOffset;

        curOffset = offset;
        while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) {
          curOffset++;
        }

        endRange = curOffset;
      }
    }

    return (startRange != -1 && endRange != -1) ? new TextRange(startRange, endRange) : null;
  }

  /**
   * Character.isLetterOrDigit and Character.isLetter accept Unicode letters and digits, not only
   * ASCII ones.
   */
  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static boolean isCppIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  /**
   * Static flag read by clangdCopyInWslExists; while it is true, the WSL copy counts as not
   * present.
   */
  private static final AtomicBoolean copyToWSLInProgress = new AtomicBoolean(false);


  /**
   * Builds the UNC path as prefix + distribution id + WSL clangd directory, e.g. '//wsl$/' + id +
   * '/tmp/clangd<revision>', and tests it from the host. The call can block on the first clangd
   * version query through getWslClangdDirPath.
   */
  public static boolean clangdCopyInWslExists(@NotNull String wslMsId, @NotNull Project project) {
    if (copyToWSLInProgress.get()) {
      // Was not copied fully yet.
      return false;
    }
    String tmpWslClangdPath = getSystemIndependentUNCPrefix() + wslMsId + getWslClangdDirPath(project);
    return FileUtil.exists(tmpWslClangdPath);
  }

  /**
   * Windows 11 or newer gets the '//wsl.localhost/' form and older systems get '//wsl$/'.
   */
  @NotNull
  public static String getSystemIndependentUNCPrefix() {
    return SystemInfo.isWin11OrNewer ? ClangUtils.SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX : ClangUtils.SYSTEM_INDEPENDENT_UNC_PREFIX;
  }

  public static boolean startsWithAnyUNCPrefix(@NotNull String path) {
    return path.startsWith(ClangUtils.SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX) ||
           path.startsWith(ClangUtils.SYSTEM_INDEPENDENT_UNC_PREFIX);
  }

  /**
   * Strips whichever prefix is present: '//wsl.localhost/dist/home' gives 'dist/home'. Other paths
   * come back unchanged.
   */
  @NotNull
  public static String pathWithoutUNCPrefix(@NotNull String path) {
    if (path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX)) return path.substring(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length());
    if (path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) return path.substring(SYSTEM_INDEPENDENT_UNC_PREFIX.length());
    return path;
  }
}
